/*
 * Declares an empty public class that has only the implicit default constructor.
 */
package se.quamedex.pyromgr.client.db;

public class Database {
}
