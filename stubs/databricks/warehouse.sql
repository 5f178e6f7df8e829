-- Example SQL warehouse for the Databricks JDBC driver stand-in: the information_schema rows that the
-- connectors read. Unity Catalog: catalogs main and qa; the Hive metastore: catalog hive_metastore.
CREATE TABLE information_schema.tables (table_catalog, table_schema, table_name, table_type, table_owner, comment,
    created, created_by, last_altered, last_altered_by, data_source_format, storage_path);
CREATE TABLE information_schema.views (table_catalog, table_schema, table_name, view_definition);
CREATE TABLE information_schema.columns (table_catalog, table_schema, table_name, column_name, ordinal_position,
    is_nullable, data_type, comment, partition_index);
CREATE TABLE information_schema.table_constraints (constraint_catalog, constraint_schema, constraint_name,
    table_catalog, table_schema, table_name, constraint_type);
CREATE TABLE information_schema.key_column_usage (constraint_catalog, constraint_schema, constraint_name,
    table_catalog, table_schema, table_name, column_name, ordinal_position, position_in_unique_constraint);
CREATE TABLE information_schema.constraint_column_usage (table_catalog, table_schema, table_name, column_name,
    constraint_catalog, constraint_schema, constraint_name);
CREATE TABLE information_schema.referential_constraints (constraint_catalog, constraint_schema, constraint_name,
    unique_constraint_catalog, unique_constraint_schema, unique_constraint_name);

INSERT INTO information_schema.tables VALUES
    ('main', 'sales', 'customers', 'MANAGED', 'alice@example.com', 'One row per customer',
     '2024-03-01T10:15:00Z', 'alice@example.com', '2024-05-02T08:00:00Z', 'bob@example.com', 'DELTA', 's3://lake/main/sales/customers'),
    ('main', 'sales', 'orders', 'MANAGED', 'alice@example.com', 'Orders and their items',
     '2024-03-02T11:00:00Z', 'alice@example.com', '2024-05-03T09:30:00Z', 'alice@example.com', 'DELTA', 's3://lake/main/sales/orders'),
    ('main', 'sales', 'orders_bak', 'MANAGED', 'alice@example.com', 'Copy of orders',
     '2024-03-02T11:05:00Z', 'alice@example.com', '2024-03-02T11:05:00Z', 'alice@example.com', 'DELTA', 's3://lake/main/sales/orders_bak'),
    ('main', 'sales', 'big_orders', 'VIEW', 'bob@example.com', 'Orders over 1000',
     '2024-04-01T12:00:00Z', 'bob@example.com', '2024-04-01T12:00:00Z', 'bob@example.com', NULL, NULL),
    ('main', 'information_schema', 'tables', 'VIEW', 'System user', NULL,
     '2024-01-01T00:00:00Z', 'System user', '2024-01-01T00:00:00Z', 'System user', NULL, NULL),
    ('qa', 'checks', 'results', 'EXTERNAL', 'carol@example.com', NULL,
     '2024-06-10T07:45:00Z', 'carol@example.com', '2024-06-11T07:45:00Z', 'carol@example.com', 'PARQUET', 's3://lake/qa/results'),
    ('qa', 'checks', 'runs', 'EXTERNAL', 'carol@example.com', 'One row per run of a suite',
     '2024-06-10T07:40:00Z', 'carol@example.com', '2024-06-11T07:40:00Z', 'carol@example.com', 'PARQUET', 's3://lake/qa/runs'),
    ('hive_metastore', 'default', 'events', 'MANAGED', 'dave@example.com', 'Click events by day',
     '2023-11-07T10:15:00Z', 'Spark 3.3.0', NULL, NULL, 'delta', 'dbfs:/user/hive/warehouse/events'),
    ('hive_metastore', 'default', 'users', 'MANAGED', 'dave@example.com', NULL,
     '2023-11-08T09:00:00Z', 'Spark 3.3.0', NULL, NULL, 'delta', 'dbfs:/user/hive/warehouse/users'),
    ('hive_metastore', 'legacy', 'accounts', 'EXTERNAL', 'erin@example.com', 'Accounts from the old CRM',
     '2022-02-14T16:30:00Z', 'Spark 3.1.2', NULL, NULL, 'parquet', 's3://legacy/accounts');

INSERT INTO information_schema.views VALUES
    ('main', 'sales', 'big_orders', 'SELECT * FROM main.sales.orders WHERE amount > 1000');

INSERT INTO information_schema.columns VALUES
    ('main', 'sales', 'customers', 'customer_id', 1, 'NO', 'BIGINT', 'Customer key', NULL),
    ('main', 'sales', 'customers', 'name', 2, 'YES', 'STRING', NULL, NULL),
    ('main', 'sales', 'customers', 'tags', 3, 'YES', 'ARRAY<STRING>', 'Free tags', NULL),
    ('main', 'sales', 'orders', 'order_id', 1, 'NO', 'BIGINT', NULL, NULL),
    ('main', 'sales', 'orders', 'customer_id', 2, 'NO', 'BIGINT', 'Who ordered', NULL),
    ('main', 'sales', 'orders', 'amount', 3, 'YES', 'DECIMAL(10,2)', NULL, NULL),
    ('main', 'sales', 'orders', 'ordered_at', 4, 'YES', 'TIMESTAMP', NULL, NULL),
    ('main', 'sales', 'orders', 'shipping', 5, 'YES', 'STRUCT<city: STRING, zip: STRING>', NULL, NULL),
    ('main', 'sales', 'orders_bak', 'order_id', 1, 'NO', 'BIGINT', NULL, NULL),
    ('main', 'sales', 'big_orders', 'order_id', 1, 'YES', 'BIGINT', NULL, NULL),
    ('main', 'sales', 'big_orders', 'amount', 2, 'YES', 'DECIMAL(10,2)', NULL, NULL),
    ('qa', 'checks', 'results', 'check_name', 1, 'YES', 'STRING', NULL, NULL),
    ('qa', 'checks', 'results', 'passed', 2, 'YES', 'BOOLEAN', NULL, NULL),
    ('qa', 'checks', 'results', 'run_suite', 3, 'NO', 'STRING', NULL, NULL),
    ('qa', 'checks', 'results', 'run_no', 4, 'NO', 'INT', NULL, NULL),
    ('qa', 'checks', 'runs', 'suite', 1, 'NO', 'STRING', NULL, NULL),
    ('qa', 'checks', 'runs', 'no', 2, 'NO', 'INT', NULL, NULL),
    ('hive_metastore', 'default', 'events', 'event_id', 0, 'YES', 'bigint', 'Event key', NULL),
    ('hive_metastore', 'default', 'events', 'payload', 1, 'YES', 'map<string,string>', NULL, NULL),
    ('hive_metastore', 'default', 'events', 'event_date', 2, 'YES', 'date', 'Day of the event', 0),
    ('hive_metastore', 'default', 'users', 'user_id', 0, 'YES', 'int', NULL, NULL),
    ('hive_metastore', 'default', 'users', 'email', 1, 'YES', 'string', NULL, NULL),
    ('hive_metastore', 'legacy', 'accounts', 'account_id', 0, 'YES', 'string', NULL, NULL),
    ('hive_metastore', 'legacy', 'accounts', 'balance', 1, 'YES', 'decimal(12,2)', NULL, NULL);

INSERT INTO information_schema.table_constraints VALUES
    ('main', 'sales', 'customers_pk', 'main', 'sales', 'customers', 'PRIMARY KEY'),
    ('main', 'sales', 'orders_pk', 'main', 'sales', 'orders', 'PRIMARY KEY'),
    ('main', 'sales', 'orders_customers_fk', 'main', 'sales', 'orders', 'FOREIGN KEY'),
    ('qa', 'checks', 'runs_pk', 'qa', 'checks', 'runs', 'PRIMARY KEY'),
    ('qa', 'checks', 'results_runs_fk', 'qa', 'checks', 'results', 'FOREIGN KEY');

INSERT INTO information_schema.key_column_usage VALUES
    ('main', 'sales', 'customers_pk', 'main', 'sales', 'customers', 'customer_id', 1, NULL),
    ('main', 'sales', 'orders_pk', 'main', 'sales', 'orders', 'order_id', 1, NULL),
    ('main', 'sales', 'orders_customers_fk', 'main', 'sales', 'orders', 'customer_id', 1, 1),
    ('qa', 'checks', 'runs_pk', 'qa', 'checks', 'runs', 'suite', 1, NULL),
    ('qa', 'checks', 'runs_pk', 'qa', 'checks', 'runs', 'no', 2, NULL),
    ('qa', 'checks', 'results_runs_fk', 'qa', 'checks', 'results', 'run_suite', 1, 1),
    ('qa', 'checks', 'results_runs_fk', 'qa', 'checks', 'results', 'run_no', 2, 2);

INSERT INTO information_schema.constraint_column_usage VALUES
    ('main', 'sales', 'customers', 'customer_id', 'main', 'sales', 'orders_customers_fk'),
    ('qa', 'checks', 'runs', 'suite', 'qa', 'checks', 'results_runs_fk'),
    ('qa', 'checks', 'runs', 'no', 'qa', 'checks', 'results_runs_fk');

INSERT INTO information_schema.referential_constraints VALUES
    ('main', 'sales', 'orders_customers_fk', 'main', 'sales', 'customers_pk'),
    ('qa', 'checks', 'results_runs_fk', 'qa', 'checks', 'runs_pk');
