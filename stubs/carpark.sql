-- Stand-in for the car park's database, which this project does not hold: the tables that DBTool
-- names and one table with a column of each kind that the export writes, in their plainest form.
-- Load it into an empty database: psql -d DBNAME -f stubs/carpark.sql

CREATE TABLE ck_carpark_local_config (
	id integer PRIMARY KEY,
	carpark_name varchar(64),
	seq_prefix integer
);
INSERT INTO ck_carpark_local_config VALUES (1, 'North gate', 0);

CREATE TABLE ck_carpark_regplate_record (
	id integer PRIMARY KEY,
	plate_no varchar(16) NOT NULL,
	in_time timestamp
);
INSERT INTO ck_carpark_regplate_record VALUES
	(1, 'A12345', '2024-03-05 08:30:00'),
	(2, 'B67890', '2024-03-05 09:15:20');

-- No id column and no primary key: the export pages it by offset, ordered by its first column,
-- whose values repeat.
CREATE TABLE ck_ddl_sync_log (
	carpark_id integer NOT NULL,
	ddl_sql text
);
INSERT INTO ck_ddl_sync_log SELECT n % 3 + 1, 'ALTER TABLE t' || n || ' ADD c int' FROM generate_series(1, 120) n;

-- Left out of the export.
CREATE TABLE ck_dbsql_version (
	id integer PRIMARY KEY,
	version varchar(16)
);
INSERT INTO ck_dbsql_version VALUES (1, '1.0.0');

CREATE TABLE ck_parking_fee (
	id integer PRIMARY KEY,
	amount numeric(10,2),
	minutes integer,
	note text,
	paid boolean,
	fee_date date,
	fee_time time,
	created_at timestamp
);
INSERT INTO ck_parking_fee
	SELECT n, n + 0.5, n * 10, 'fee ' || n, n % 2 = 0, date '2024-03-01' + n, time '08:00:00' + n * interval '1 minute',
		timestamp '2024-03-01 08:00:00' + n * interval '1 hour'
	FROM generate_series(1, 119) n;
UPDATE ck_parking_fee SET note = 'O''Neil''s car' WHERE id = 2;
INSERT INTO ck_parking_fee (id) VALUES (120);
