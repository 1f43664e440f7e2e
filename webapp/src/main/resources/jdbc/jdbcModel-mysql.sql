-- Tables of the table-model flows on MariaDB (biz/jdbcModel.xml, jdbcModelMySQL), database test, user emp/emp:
--   mariadb -h127.0.0.1 -uemp -pemp test < webapp/src/main/resources/jdbc/jdbcModel-mysql.sql
create table if not exists M_USER (USERID VARCHAR(20) PRIMARY KEY, USERNAME VARCHAR(40), AGE INTEGER, PWD VARCHAR(80));
create table if not exists M_USERROLE (ROLEID VARCHAR(20) PRIMARY KEY, USERID VARCHAR(20), ROLENAME VARCHAR(40));
create table if not exists M_NOTE (NOTEID VARCHAR(20) PRIMARY KEY, TEXT VARCHAR(80));
create table if not exists M_FILE (ID VARCHAR(10) PRIMARY KEY, DATA BLOB);
