-- Stand-in (stubs/, see README): the SQL Server catalog views that the library's DESC reads, over
-- H2's INFORMATION_SCHEMA, with only the columns it names. Names compare ignoring case, as SQL
-- Server's default collation does. SqlserverDriver runs this on each connection.
CREATE SCHEMA IF NOT EXISTS sys;

CREATE VIEW IF NOT EXISTS sys.schemas AS
SELECT CAST(schema_name AS VARCHAR_IGNORECASE) AS name, schema_name AS schema_id FROM information_schema.schemata;

CREATE VIEW IF NOT EXISTS sys.objects AS
SELECT ROW_NUMBER() OVER (ORDER BY schema_id, name, type) AS object_id, schema_id, name, type FROM (
    SELECT table_schema AS schema_id, CAST(table_name AS VARCHAR_IGNORECASE) AS name,
           CASE table_type WHEN 'VIEW' THEN 'V' ELSE 'U' END AS type
    FROM information_schema.tables
    UNION ALL
    SELECT sequence_schema, sequence_name, 'SO' FROM information_schema.sequences) o;

CREATE VIEW IF NOT EXISTS sys.types AS
SELECT DISTINCT CAST(data_type AS VARCHAR_IGNORECASE) AS name, 'SYS' AS schema_id,
       data_type AS system_type_id, data_type AS user_type_id
FROM information_schema.columns;

CREATE VIEW IF NOT EXISTS sys.columns AS
SELECT o.object_id, c.ordinal_position AS column_id, c.column_name AS name, c.character_maximum_length AS max_length,
       c.numeric_precision AS precision, c.numeric_scale AS scale, CASE c.is_nullable WHEN 'YES' THEN 1 ELSE 0 END AS is_nullable,
       c.data_type AS system_type_id, c.data_type AS user_type_id
FROM information_schema.columns c
JOIN sys.objects o ON o.schema_id = c.table_schema AND o.name = c.table_name AND o.type IN ('U', 'V');

CREATE VIEW IF NOT EXISTS sys.sequences AS
SELECT o.object_id, s.sequence_name AS name, s.start_value, s.minimum_value, s.maximum_value, s.increment,
       CASE s.cycle_option WHEN 'YES' THEN 1 ELSE 0 END AS is_cycling
FROM information_schema.sequences s
JOIN sys.objects o ON o.schema_id = s.sequence_schema AND o.name = s.sequence_name AND o.type = 'SO';
