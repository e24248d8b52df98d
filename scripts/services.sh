#!/usr/bin/env bash
# 安装并启动本机的 MariaDB 与 Redis（Debian 软件包），创建配置中的数据库与用户；可重复执行。
set -euo pipefail
DB_NAME="${DB_NAME:-ibps}"
DB_USER="${DB_USER:-ibps}"
DB_PASSWORD="${DB_PASSWORD:-ibps}"
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO="sudo"

export PATH="$PATH:/usr/sbin:/sbin"
if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
	$SUDO apt-get update
	DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server redis-server
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
	$SUDO redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no --dir /tmp
fi

if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
	$SUDO mkdir -p /run/mysqld
	$SUDO chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || $SUDO mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	$SUDO sh -c 'nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 &'
	for i in $(seq 1 60); do
		mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

$SUDO mariadb --protocol=socket <<SQL
CREATE DATABASE IF NOT EXISTS \`${DB_NAME}\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON *.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB and Redis are running on localhost."
