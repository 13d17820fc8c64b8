package crushftp.server;

/*
 * Stand-in for the host's virtual file system of a user: homes holds one Properties per home,
 * mapping its virtual path to {vItems: [{url}]}.
 */

import java.util.Vector;

public class VFS {

	public Vector homes = new Vector();
}
