package se.quamedex.pyromgr.client.todo;

import se.quamedex.pyromgr.client.db.RecordInterface;

public interface TodoInterface extends RecordInterface {

}
