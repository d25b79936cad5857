package se.quamedex.pyromgr.client.todo;

public interface TodoBrowserInterface {

}
