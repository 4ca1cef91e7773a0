-- Source of src/main/assets/databases/pdfclarity.db, the database SQLiteAssetHelper copies on
-- first open (PSStorage: "pdfclarity.db", version 4). Build it with:
--   sqlite3 src/main/assets/databases/pdfclarity.db < src/main/db/pdfclarity.sql
-- Rows are read by column position (PSDocument, PSPage, PSPaperSize, PSPaperSizeGroup,
-- PSSyncStatusDocument, PSSyncStatusPage, PSSyncHistory), so the column order must stay as is.
-- Dates are epoch milliseconds, booleans 0/1, enums ordinals of the PSGlobal enums.

PRAGMA user_version = 4;

CREATE TABLE document (
  i_document_id INTEGER PRIMARY KEY,
  c_document_title TEXT,
  i_date_create INTEGER,
  i_date_modify INTEGER,
  c_search_keyword TEXT,
  i_paper_size_id INTEGER,
  i_document_group_id INTEGER,
  i_page_content_mode INTEGER,
  i_page_orientation INTEGER,
  i_page_margin_top INTEGER,
  i_page_margin_left INTEGER,
  i_page_margin_bottom INTEGER,
  i_page_margin_right INTEGER,
  i_is_directory INTEGER DEFAULT 0,
  i_directory_id INTEGER DEFAULT 0,
  i_date_trash INTEGER,
  i_opt INTEGER DEFAULT 0,
  c_opt TEXT,
  i_status INTEGER DEFAULT 0
);

CREATE TABLE page (
  i_page_id INTEGER PRIMARY KEY,
  c_storage_path TEXT,
  i_date_create INTEGER,
  i_date_modify INTEGER,
  c_search_keyword TEXT,
  i_page_index INTEGER,
  b_is_process_completed INTEGER DEFAULT 0,
  i_document_id INTEGER,
  c_original_file_name TEXT,
  i_result_file_size INTEGER DEFAULT 0,
  i_result_image_width INTEGER DEFAULT 0,
  i_result_image_height INTEGER DEFAULT 0,
  c_ocr TEXT,
  c_note TEXT,
  i_date_ocr INTEGER,
  i_date_note INTEGER,
  c_title TEXT,
  i_jpg_quality INTEGER DEFAULT 0,
  i_file_type INTEGER DEFAULT 0,
  i_date_trash INTEGER,
  i_opt INTEGER DEFAULT 0,
  c_opt TEXT,
  i_status INTEGER DEFAULT 0
);

CREATE TABLE paper_size_group (
  i_paper_size_group_id INTEGER PRIMARY KEY,
  c_paper_size_group_name TEXT
);

CREATE TABLE paper_size (
  i_paper_size_id INTEGER PRIMARY KEY,
  c_paper_size_name TEXT,
  i_width_in_point INTEGER,
  i_height_in_point INTEGER,
  b_is_builtin INTEGER DEFAULT 0,
  b_is_show_in_select_list INTEGER DEFAULT 1,
  i_paper_size_group_id INTEGER,
  c_unit_display TEXT
);

CREATE TABLE sync_stats_document (
  i_document_id INTEGER PRIMARY KEY,
  etag_model_local TEXT,
  etag_model_remote TEXT
);

CREATE TABLE sync_stats_page (
  i_page_id INTEGER PRIMARY KEY,
  etag_model_local TEXT,
  etag_model_remote TEXT,
  etag_image_local TEXT,
  etag_image_remote TEXT
);

CREATE TABLE sync_history (
  i_sync_history_id INTEGER PRIMARY KEY,
  i_sync_cloud_type INTEGER,
  c_account_id TEXT,
  i_date_created INTEGER,
  i_date_start INTEGER,
  i_date_end INTEGER,
  i_connection_status INTEGER,
  i_sync_status INTEGER,
  c_error_message TEXT,
  i_total_dir INTEGER DEFAULT 0,
  i_total_doc INTEGER DEFAULT 0,
  i_total_page INTEGER DEFAULT 0,
  i_local_dir_add INTEGER DEFAULT 0,
  i_local_dir_update INTEGER DEFAULT 0,
  i_local_dir_trash INTEGER DEFAULT 0,
  i_local_doc_add INTEGER DEFAULT 0,
  i_local_doc_update INTEGER DEFAULT 0,
  i_local_doc_trash INTEGER DEFAULT 0,
  i_local_page_add INTEGER DEFAULT 0,
  i_local_page_update INTEGER DEFAULT 0,
  i_local_page_trash INTEGER DEFAULT 0,
  i_remote_dir_add INTEGER DEFAULT 0,
  i_remote_dir_update INTEGER DEFAULT 0,
  i_remote_dir_trash INTEGER DEFAULT 0,
  i_remote_doc_add INTEGER DEFAULT 0,
  i_remote_doc_update INTEGER DEFAULT 0,
  i_remote_doc_trash INTEGER DEFAULT 0,
  i_remote_page_add INTEGER DEFAULT 0,
  i_remote_page_update INTEGER DEFAULT 0,
  i_remote_page_trash INTEGER DEFAULT 0
);

-- Built-in paper sizes: the ids ExportUtil.getSize maps to PDF page sizes. 5 (A4) is the default
-- outside the US and Canada, 35 (Letter) inside. Sizes are portrait, in points (1/72 inch).
INSERT INTO paper_size_group VALUES (1, 'ISO A');
INSERT INTO paper_size_group VALUES (2, 'ISO B');
INSERT INTO paper_size_group VALUES (3, 'North American');
INSERT INTO paper_size_group VALUES (4, 'Other');

INSERT INTO paper_size VALUES (4, 'A3', 842, 1191, 1, 1, 1, 'mm');
INSERT INTO paper_size VALUES (5, 'A4', 595, 842, 1, 1, 1, 'mm');
INSERT INTO paper_size VALUES (6, 'A5', 420, 595, 1, 1, 1, 'mm');
INSERT INTO paper_size VALUES (14, 'B4', 709, 1001, 1, 1, 2, 'mm');
INSERT INTO paper_size VALUES (15, 'B5', 499, 709, 1, 1, 2, 'mm');
INSERT INTO paper_size VALUES (35, 'Letter', 612, 792, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (36, 'Legal', 612, 1008, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (37, 'Ledger', 1224, 792, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (38, 'Tabloid', 792, 1224, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (39, 'Executive', 522, 756, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (40, 'ANSI C', 1224, 1584, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (41, 'ANSI D', 1584, 2448, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (42, 'ANSI E', 2448, 3168, 1, 1, 3, 'in');
INSERT INTO paper_size VALUES (62, 'Business Card', 252, 144, 1, 1, 4, 'in');
