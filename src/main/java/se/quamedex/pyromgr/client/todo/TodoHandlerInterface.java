package se.quamedex.pyromgr.client.todo;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

public interface TodoHandlerInterface {

    public ServerConnectionInterface getConnection();

    public TodoBrowserInterface getBrowser();

}
