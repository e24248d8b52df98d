CREATE TABLE IF NOT EXISTS ibps_saas_tenant (
	id_ VARCHAR(64) NOT NULL PRIMARY KEY,
	name_ VARCHAR(200),
	status_ VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS ibps_saas_tenant_schema (
	id_ VARCHAR(64) NOT NULL PRIMARY KEY,
	tenant_id_ VARCHAR(64) NOT NULL,
	provider_id_ VARCHAR(128) NOT NULL,
	schema_ VARCHAR(128),
	schema_type_ VARCHAR(32),
	ds_alias_ VARCHAR(128),
	schema_status_ VARCHAR(32)
);
