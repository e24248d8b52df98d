CREATE TABLE IF NOT EXISTS ibps_demo (
	id_ VARCHAR(64) NOT NULL PRIMARY KEY,
	name_ VARCHAR(64) NOT NULL,
	create_time_ DATETIME,
	create_by_ VARCHAR(64),
	update_time_ DATETIME,
	update_by_ VARCHAR(64),
	ip_ VARCHAR(64),
	tenant_id_ VARCHAR(64)
);
