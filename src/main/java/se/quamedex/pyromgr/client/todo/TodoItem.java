package se.quamedex.pyromgr.client.todo;

import se.quamedex.pyromgr.client.db.Record;

/**
 * Record subtype built only from a flags value; adds no members of its own.
 */
public class TodoItem extends Record implements TodoInterface
{

    public TodoItem(int flags)
    {
        super(flags);
    }
}
