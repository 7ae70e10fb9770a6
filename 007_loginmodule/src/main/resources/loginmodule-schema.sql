-- Login module schema and seed data (MariaDB/MySQL). Idempotent: run at every start of the web
-- services (spring.sql.init) against the loginModuleComponent.db.* database.

CREATE TABLE IF NOT EXISTS ap_login_privileges (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL UNIQUE,
  display_name VARCHAR(100),
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ap_login_role (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL UNIQUE,
  display_name VARCHAR(100),
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ap_login_roles_privileges (
  role_id BIGINT NOT NULL,
  privilege_id BIGINT NOT NULL,
  PRIMARY KEY (role_id, privilege_id)
);

CREATE TABLE IF NOT EXISTS ap_login_groups (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL UNIQUE,
  display_name VARCHAR(100),
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ap_login_groups_roles (
  group_id BIGINT NOT NULL,
  role_id BIGINT NOT NULL,
  PRIMARY KEY (group_id, role_id)
);

CREATE TABLE IF NOT EXISTS ap_login_user_profile (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(100) NOT NULL,
  password VARCHAR(100),
  first_name VARCHAR(100),
  last_name VARCHAR(100),
  email VARCHAR(255),
  phone VARCHAR(50),
  enabled TINYINT(1) NOT NULL DEFAULT 1,
  account_expired TINYINT(1) NOT NULL DEFAULT 0,
  credential_expired TINYINT(1) NOT NULL DEFAULT 0,
  account_locked TINYINT(1) NOT NULL DEFAULT 0,
  password_reset_required TINYINT(1),
  deployment_id VARCHAR(100),
  login_source VARCHAR(20),
  created_by BIGINT,
  last_logged_in_time DATETIME
);

CREATE TABLE IF NOT EXISTS ap_login_groups_users (
  user_id BIGINT NOT NULL,
  group_id BIGINT NOT NULL,
  PRIMARY KEY (user_id, group_id)
);

CREATE TABLE IF NOT EXISTS ap_login_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  setting_key VARCHAR(100) NOT NULL UNIQUE,
  setting_value VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS ap_login_user_preference (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT NOT NULL,
  preference_key VARCHAR(100) NOT NULL,
  preference_value TEXT,
  UNIQUE (user_id, preference_key)
);

CREATE TABLE IF NOT EXISTS oauth_client_details (
  client_id VARCHAR(256) NOT NULL PRIMARY KEY,
  resource_ids VARCHAR(256),
  client_secret VARCHAR(256),
  scope VARCHAR(256),
  authorized_grant_types VARCHAR(256),
  web_server_redirect_uri VARCHAR(256),
  authorities VARCHAR(256),
  access_token_validity INTEGER,
  refresh_token_validity INTEGER,
  additional_information VARCHAR(4096),
  autoapprove VARCHAR(256)
);

CREATE TABLE IF NOT EXISTS ap_login_oauth_secure_key_details (
  client_id VARCHAR(256) NOT NULL PRIMARY KEY,
  client_secure_key VARCHAR(256) NOT NULL
);

INSERT IGNORE INTO ap_login_privileges (id, name, display_name, description) VALUES
  (1, 'FULL_ACCESS', 'Full access', 'Every action on every component'),
  (2, 'EDIT_PROFILE', 'Edit profile', 'Edit the own user profile'),
  (3, 'DOWNLOAD_REPORT', 'Download report', 'Download generated reports'),
  (4, 'DELETE_REPORT', 'Delete report', 'Delete generated reports');

INSERT IGNORE INTO ap_login_role (id, name, display_name, description) VALUES
  (1, 'ADMINISTRATOR', 'Administrator', 'Full access'),
  (2, 'REPORT_USER', 'Report user', 'Downloads reports');

INSERT IGNORE INTO ap_login_roles_privileges (role_id, privilege_id) VALUES (1, 1), (2, 3);

INSERT IGNORE INTO ap_login_groups (id, name, display_name, description) VALUES
  (1, 'administrators', 'Administrators', 'Administrators of the platform'),
  (2, 'operators', 'Operators', 'Default group of users from outside providers');

INSERT IGNORE INTO ap_login_groups_roles (group_id, role_id) VALUES (1, 1), (2, 2);

-- Reserved users (negative ids, no deployment id): superadmin and admin log in with the password
-- Admin#2024; system is disabled (its password is unknown). operator (password Operator#2024) is a normal database user.
INSERT IGNORE INTO ap_login_user_profile (id, username, password, first_name, last_name, email, enabled,
    password_reset_required, deployment_id, login_source, created_by) VALUES
  (-1, 'superadmin', '$2a$10$rjpjI8sy1XZrC6yC2XhHX.6WJolHsXhOi03BpouiEKneKYn2/KUu2', 'Super', 'Admin', 'superadmin@localhost', 1, 0, NULL, 'db', -1),
  (-2, 'admin', '$2a$10$rjpjI8sy1XZrC6yC2XhHX.6WJolHsXhOi03BpouiEKneKYn2/KUu2', 'Admin', 'User', 'admin@localhost', 1, 0, NULL, 'db', -1),
  (-99, 'system', '$2a$10$Q53TL0AdMwZikxCJkzOw5uhNaKV807PJp4jH3mWCmre9TK4hqGNUa', 'System', 'User', 'system@localhost', 0, 0, NULL, 'db', -1),
  (1, 'operator', '$2a$10$hDy2vxW9F02j4Dzq3xhfxOVFkRITiuYGCNuFvVk21kxK8IeaOGi9C', 'Olga', 'Operator', 'operator@localhost', 1, 0, NULL, 'db', -2);

INSERT IGNORE INTO ap_login_groups_users (user_id, group_id) VALUES (-1, 1), (-2, 1), (-99, 1), (1, 2);

INSERT IGNORE INTO ap_login_settings (id, setting_key, setting_value) VALUES
  (1, 'idle_timeout', '30'),
  (2, 'idle_timeout_reminder', '5'),
  (3, 'isGuestEnabled', 'false'),
  (4, 'no_of_previous_password', '3'),
  (5, 'factor', '10'),
  (6, 'ldap.user.default.group.id', '2'),
  (7, 'inactive_user_disabled_days', '90'),
  (8, 'inactive_user_disabled_exempt', 'superadmin,admin,system'),
  (9, 'username_min_length', '3'),
  (10, 'username_max_length', '50'),
  (11, 'FIRST_NAME_MIN_LENGTH', '1'),
  (12, 'FIRST_NAME_MAX_LENGTH', '50'),
  (13, 'LAST_NAME_MIN_LENGTH', '1'),
  (14, 'LAST_NAME_MAX_LENGTH', '50'),
  (15, 'user.email.length.min', '5'),
  (16, 'user.email.length.max', '100'),
  (17, 'group.name.length.min', '4'),
  (18, 'group.name.length.max', '20'),
  (19, 'group.displayname.length.min', '5'),
  (20, 'group.displayname.length.max', '50'),
  (21, 'group.description.length.min', '5'),
  (22, 'group.description.length.max', '100'),
  (23, 'role.name.length.min', '4'),
  (24, 'role.name.length.max', '20'),
  (25, 'role.displayname.length.min', '5'),
  (26, 'role.displayname.length.max', '50'),
  (27, 'global.name.length.min', '4'),
  (28, 'global.name.length.max', '20'),
  (29, 'global.displayname.length.min', '5'),
  (30, 'global.displayname.length.max', '50'),
  (31, 'global.description.length.min', '5'),
  (32, 'global.description.length.max', '100');

-- The web client: password and refresh grants, tokens for the resource id restservice. Its secret
-- is "secret" (BCrypt).
INSERT IGNORE INTO oauth_client_details (client_id, resource_ids, client_secret, scope, authorized_grant_types,
    web_server_redirect_uri, authorities, access_token_validity, refresh_token_validity, additional_information, autoapprove) VALUES
  ('clientapp', 'restservice', '$2a$10$mvLlIhTnyGDgSyC9b4TUyuSghYKEBk58/t4E1GTJwdPRx980yh1fe', 'read,write',
   'password,refresh_token', NULL, 'USER', 1800, 86400, '{}', 'true');

INSERT IGNORE INTO ap_login_oauth_secure_key_details (client_id, client_secure_key) VALUES
  ('clientapp', 'clientapp-secure-key');
