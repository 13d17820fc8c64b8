/*
 * Compresses matching items into a target file with an Apache Commons Compress compressor stream.
 * run splits the items: selected matches go to a work list, and every other item passes straight
 * to the output. Each selected item is then streamed by compress from its source client into an
 * upload on the output client, through the compressor. When originals are deleted, the output item
 * is rewritten to describe the compressed file.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class CompressTask extends Task
{
	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	public Task go()
	{
		run();
		return null;
	}
	public void run()
	{
		try
		{	
			Vector files=new Vector();
			int processed=0;
			for(int x=0;x<items.size();x++)
			{
				Start.checkStatus(tracker, this);
				Properties item=(Properties)items.elementAt(x);
				lastItem=item;
				String url=item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0))
				{
					// With process_first=true, only the first matching item is compressed; later
					// matches are forwarded untouched.
					if(processed==0 ||
							prefs.getProperty("process_first", "false").equals("false"))
					{
						Start.checkStatus(tracker, this);
						files.addElement(item);
						processed++;
					}
					else
						newItems.addElement(item);
				}
				else
					newItems.addElement(item);
			}
			for(int x=0;x<files.size();x++)
			{
				Properties compressitem=(Properties)files.elementAt(x);
				lastItem=compressitem;
				Start.checkStatus(tracker, this);
				// filePath is resolved per item, so each item can be compressed to its own
				// destination.
				String filePath=replace_vars_line(prefs.getProperty("filePath"), compressitem, info);
				
				compress(compressitem,
						filePath, prefs.getProperty("compression_type"));
				
				// The original has been removed, so the item now describes the compressed file. A
				// filePath ending "/out/a.txt.gz" gives the name "a.txt.gz". Without deletion, the
				// source item is forwarded as it was.
				if(prefs.getProperty("delete_original", "false").equals("true"))
				{
					compressitem.put("name", Common.last(filePath));
					compressitem.put("the_file_name", Common.last(filePath));
					compressitem.put("the_file_path", filePath);
					compressitem.put("url", new VRL(filePath).toString());
				}
				Start.checkStatus(tracker, this);
				newItems.add(compressitem);
				log(true, "true", files);
			}
		}
		catch(Exception e)
		{
	        drainLog();
			error=e;
			msg(e);
			log(false, e.toString(), null);
			// On failure, the item being processed is still forwarded, unless it is already in the
			// output.
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}
	public boolean compress(Properties item, String filePath, String compressType)
	throws Exception
	{
		VRL vrl=new VRL(filePath);
		GenericClient cOut=Common.getClientReplication(vrl.toString(), "QualaLor7",clientLogOut);

		// Maps the configured short names to CompressorStreamFactory names; any other value is
		// passed to the factory as given.
		String type=compressType;
		if(type.equals("BZ2")) type="bzip2";
		else if(type.equals("GZ")) type="gz";
		else if(type.equals("LZMA")) type="lzma";
		else if(type.equals("PACK200")) type="pack200";
		else if(type.equals("Z")) type="z";
		else if(type.equals("XZ")) type="xz";
		try
		{
			setClientConfig(prefs, cOut, vrl);
			// S3 clients log in with the parent directory of the target; other clients use a fixed
			// label.
			if(cOut instanceof S3CrushClient)
		        cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			else
				cOut.login(vrl.getUsername(), vrl.getPassword(), "CompressTask");
			Start.checkStatus(tracker, this);
			VRL vrl_file = null;
			GenericClient client = null;
			// The upload stream from the output client is wrapped, so the bytes written are
			// compressed on their way to filePath.
			CompressorOutputStream compress_out = new CompressorStreamFactory().createCompressorOutputStream(type, cOut.upload(vrl.getPath(), 0, true, true));
			try{
				Start.checkStatus(tracker, this);
				lastItem=item;
				vrl_file=new VRL(item.getProperty("url"));
				Start.checkStatus(tracker, this);
				msg("Compressing file entry:"+vrl.safe());
	    		client=Common.getClientReplication(vrl_file.toString(), "QualaLor7",clientLogIn);
	    		InputStream in = null;
	    		try
	    		{
	    			Properties tempPrefs = GenericClient.copyConnectionItems(item);
	    			setClientConfig(prefs, client, vrl_file);
	    			client.setupConfig(tempPrefs, item);
		    		if(client instanceof S3CrushClient)
		    			client.login(vrl_file.getUsername(), vrl_file.getPassword(), Common.all_but_last(vrl_file.getPath()));
		    		else
		    			client.login(vrl_file.getUsername(), vrl_file.getPassword(), "CompressTask");
		    		in = client.download(vrl_file.getPath(), 0, -1, true);
		    		// Copies in 65535-byte chunks until read returns -1; reads of zero bytes just
		    		// loop again.
		    		byte[] b = new byte[65535];
		        	int bytesRead = 0;
		        	while (bytesRead >= 0) {
		        		Start.checkStatus(tracker, this);
		        		bytesRead = in.read(b);
		        		if (bytesRead > 0) {
		        			compress_out.write(b, 0, bytesRead);
		        		}
		        	}
		        	in.close();
		        	
		        	// The source is deleted only after the whole stream has been read and
		        	// compressed.
		        	if(prefs.getProperty("delete_original", "false").equals("true"))
		        		client.delete(vrl_file.getPath());
	    		}
	    		finally
	    		{
	    			try{if(in!=null) in.close();}catch(Exception e){}
	    			client.logout();
	    		}
			}
			finally
			{
				// Flushing and closing even on failure finishes the compressed data and releases
				// the upload stream.
				compress_out.flush();
				compress_out.close();
			}
			Start.checkStatus(tracker, this);
			drainLog();
		}finally
		{
			// The output client logs out only after the compressor stream and its upload have been
			// closed.
			cOut.logout();
		}
		drainLog();
		return true;
	}
}
