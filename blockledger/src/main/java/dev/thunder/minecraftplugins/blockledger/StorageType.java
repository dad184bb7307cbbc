/*
 * The database backends the plugin distinguishes: SQLite, MySQL and MariaDB.
 */
package dev.thunder.minecraftplugins.blockledger;

enum StorageType {
    SQLITE,
    MYSQL,
    MARIADB
}
