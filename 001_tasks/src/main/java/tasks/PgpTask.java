/*
 * Filters incoming items by a source pattern, then PGP-encrypts or PGP-decrypts each matching file
 * where it is stored, and passes every item on in newItems. run() splits the items into ones
 * passed through unchanged and ones to process, then hands the second list to encrypt() or
 * decrypt() according to encryption_method. Both methods read the source through one client and
 * write a temporary sibling file through another, stream the data through PGPLib, and then rename
 * the temporary file to its final name. They then rewrite the item's url, names, md5 and size. If
 * files fail, the rest are still processed, and the last failure is rethrown for run() to record
 * in error.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.elralin.pgp.PGPLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task{

	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the work on the calling thread and returns null, so no follow-on task object is
	 * produced.
	 */
	public Task go(){
		this.run();
		return null;
	}

	public void run() {
		try{
			int processed=0;
			Vector files=new Vector();
			// Each item either goes straight to newItems or into files. Items whose url does not
			// match sourceFilter, after variable substitution, pass through untouched. Example:
			// with process_first set to anything but "false" and three matching items, processed
			// is 1 after the first one, so the other two pass through unprocessed.
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item=(Properties)items.elementAt(x);
				lastItem=item;
				String url=item.getProperty("url");
				// with process_first enabled only the first matching item is processed
				if(!Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0) || (processed>0 && !prefs.getProperty("process_first", "false").equals("false"))){
					newItems.addElement(item);
					continue;
				}
				processed++;
				Start.checkStatus(tracker, this);
				files.addElement(item);
			}
			msg("PGP filtering has "+files.size()+" items.");
			if(files.size()<0) return;
			Start.checkStatus(tracker, this);
			// Any value other than "encrypt" in any case, including a missing setting, selects
			// decryption.
			if(prefs.getProperty("encryption_method", "").equalsIgnoreCase("encrypt")){
				encrypt(files);
			}else{
				decrypt(files);
			}
		}catch(Exception e){
			error=e;
			msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}

	public boolean encrypt(Vector files) throws Exception{
		// Keeps the last per-file failure. The remaining files are still processed, a failed one is
		// passed on as it was, and the failure is rethrown at the end so run() records it.
		Exception e2=null;
		Start.checkStatus(tracker, this);
		// One PGPLib instance is shared by every file in the batch, and it is set to accept
		// expired keys.
		PGPLib pgp=new PGPLib();
		pgp.setUseExpiredKeys(true);
		for(int xx=0;xx<files.size();xx++){
			Start.checkStatus(tracker, this);
			Properties item=(Properties)files.elementAt(xx);
			lastItem=item;

			VRL vrl = new VRL(item.getProperty("url"));
			// Output is first written under a temporary name in the same folder. For the_file_name
			// "a.txt" the target is "a.txt.encrypting.pgp", which is renamed to "a.txt.pgp" only
			// after the data and trailer are written.
			String tempName=item.getProperty("the_file_name")+".encrypting";
			VRL vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+tempName+".pgp");
			msg("PGP encrypt src:"+vrl.safe()+" dest:"+vrl2.safe());

			// c reads the source and cOut writes the destination. The nested try/finally blocks
			// log out both clients even when the file fails. S3 clients log in with the parent
			// folder of the path, and other clients log in with the label "PGPTask".
			GenericClient c=Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);
			try{
				this.setClientConfig(prefs, c, vrl);
				Properties tempPrefs=GenericClient.copyConnectionItems(item);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "PGPTask");
				GenericClient cOut=Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut);
				try{
					this.setClientConfig(prefs, cOut, vrl2);
					tempPrefs=GenericClient.copyConnectionItems(item);
					cOut.setupConfig(tempPrefs, null);
					if(cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "PGPTask");
	
					// Directory items are passed on unchanged and nothing is encrypted for them.
					if(item.getProperty("type", "").equalsIgnoreCase("DIR")){
						newItems.addElement(item);
					}else{
						msg("Encrypting "+vrl.safe());
						Start.checkStatus(tracker, this);
						try{
							ByteArrayOutputStream baos_public_key = new ByteArrayOutputStream();
							ByteArrayOutputStream baos_private_key = new ByteArrayOutputStream();
							// A key_path starting with "password:" in any case selects
							// passphrase-based encryption, and no key files are fetched. Otherwise
							// key_path names the public key file, which is read fully into memory.
							// When sign is "true", private_key_path is read too, for signing.
							if(!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
								VRL public_key_vrl = new VRL(replace_vars_line(prefs.getProperty("key_path"), item, info));
								GenericClient cPublicKey = Common.getClient(Common.getBaseUrl(public_key_vrl.toString()), "QualaLor7", clientLogOut);
								Common.streamCopier(null, null, cPublicKey.download(public_key_vrl.getPath(), 0, -1, true), baos_public_key, false, true, true);
								cPublicKey.logout();
								
								if(prefs.getProperty("sign", "false").equals("true")){
									VRL private_key_vrl = new VRL(replace_vars_line(prefs.getProperty("private_key_path"), item, info));
									GenericClient cPrivateKey = Common.getClient(Common.getBaseUrl(private_key_vrl.toString()), "QualaLor7", clientLogOut);
									Common.streamCopier(null, null, cPrivateKey.download(private_key_vrl.getPath(), 0, -1, true), baos_private_key, false, true, true);
									cPrivateKey.logout();
								}
							}
	
							OutputStream c_out=cOut.upload(vrl2.getPath(), 0, true, true);
							Properties tail_stat = null;
							// The source size is read before the download, and before any delete,
							// so the trailer can report the plaintext size.
							if(prefs.getProperty("hint_decrypted_size", "false").equals("true")){
								tail_stat=c.stat(vrl.getPath());
							}
							InputStream c_in=c.download(vrl.getPath(), 0, -1, true);
							String filename = item.getProperty("the_file_name");
							
							// key_password is stored encoded. It is decoded through
							// Common.encryptDecrypt(..., false) and then has variables
							// substituted. There are three modes: passphrase only, sign and
							// encrypt, or encrypt only. ascii_armor "true" selects armored output.
							if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
								pgp.encryptStreamPBE(c_in,filename,replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""),false), item, info), c_out, prefs.getProperty("ascii_armor", "false").equals("true"), false);
							}else{
								if(prefs.getProperty("sign", "false").equals("true")){
									pgp.signAndEncryptStream(c_in,filename,new ByteArrayInputStream(baos_private_key.toByteArray()), replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""),false), item, info),new ByteArrayInputStream(baos_public_key.toByteArray()), c_out,prefs.getProperty("ascii_armor", "false").equals("true"), false);
								}else{
									pgp.encryptStream(c_in,filename,new ByteArrayInputStream(baos_public_key.toByteArray()),c_out,prefs.getProperty("ascii_armor", "false").equals("true"), false);
								}
							}
							// Both streams are closed before the stat, append, delete and rename
							// below, so the encrypted upload is complete before its size is read.
							c_in.close();
							c_out.close();
							if(prefs.getProperty("hint_decrypted_size", "false").equals("true")){
								// append the original size as a trailer to the encrypted file
								long pos=Long.parseLong(cOut.stat(vrl2.getPath()).getProperty("size"));
								// Writing resumes at the current end of the file. Example: for a
								// 1000-byte source whose encrypted output is 1200 bytes, writing
								// starts at position 1200 and appends ":::CRUSHFTP#1000".
								c_out=cOut.upload(vrl2.getPath(), pos, false, true);
								c_out.write((":::CRUSHFTP#"+tail_stat.getProperty("size")).getBytes());
								c_out.close();
							}
							// delete_original defaults to "true". The source is removed before the
							// temporary file is renamed.
							if(prefs.getProperty("delete_original", "true").equals("true"))
								c.delete(vrl.getPath());
							cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"));
							// The item is rewritten to describe the new file. Its url loses
							// ".encrypting", the_file_name gains ".pgp" and name copies it, and
							// both md5 fields take cOut.getLastMd5().
							item.put("url", Common.replace_str(vrl2.toString(), ".encrypting.pgp", ".pgp"));
							item.put("the_file_name", item.getProperty("the_file_name")+".pgp");
							item.put("name", item.getProperty("the_file_name"));
							item.put("the_file_md5",cOut.getLastMd5());
							item.put("md5",cOut.getLastMd5());
							// If the size lookup fails, the error is only reported, and the item
							// still goes on without a new size.
							try{
								item.put("size",cOut.stat(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp")).getProperty("size"));
							}catch(Exception e){msg(e);}
							newItems.addElement(item);
						}catch(Exception e){
							e2=e;
							msg(e);
							newItems.addElement(item);
							if((e+"").indexOf("key size")>=0){
								msg("WARNING: Max encryption strength is 128bit.");
								msg("Strong cryptography extensions are not installed.  Some SSH clients may fail to connect as they expect AES256 to be available.");
								msg("The files must be downloaded manually and installed in your Java lib/security folder.");
								msg("Find from Google: https://www.google.com/search?q=java+jce+policy"); 
								msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html"); 
								msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html"); 
								msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
								msg("Windows install location: C:\\Program Files\\Java\\jre6\\lib\\security\\");
							}
						}
					}
					Start.checkStatus(tracker, this);
				}finally{
					cOut.logout();
				}
			}finally{
				c.logout();
			}
		}
		// Rethrows the last per-file failure so run() records it. A batch with no failures returns
		// true.
		if(e2!=null)
			throw e2;
		return true;
	}

	public boolean decrypt(Vector files) throws Exception{
		// Keeps the last per-file failure in the same way as encrypt().
		Exception e2=null;
		Start.checkStatus(tracker, this);
		PGPLib pgp=new PGPLib();
		pgp.setUseExpiredKeys(true);
		for(int xx=0;xx<files.size();xx++){
			Start.checkStatus(tracker, this);
			Properties item=(Properties)files.elementAt(xx);
			lastItem=item;

			VRL vrl = new VRL(item.getProperty("url"));
			// The temporary output is the source name plus ".decrypting", for example
			// "a.txt.pgp.decrypting". The final name is only decided after decryption.
			String tempName=item.getProperty("the_file_name")+".decrypting";
			VRL vrl2=new VRL(Common.all_but_last(item.getProperty("url"))+tempName);
			msg("PGP decrypt src:"+vrl.safe()+" dest:"+vrl2.safe());

			GenericClient c=Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);
			try{
				this.setClientConfig(prefs, c, vrl);
				Properties tempPrefs=GenericClient.copyConnectionItems(item);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "PGPTask");
				GenericClient cOut=Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut);
				try{
					this.setClientConfig(prefs, cOut, vrl2);
					tempPrefs=GenericClient.copyConnectionItems(item);
					cOut.setupConfig(tempPrefs, null);
					if(cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "PGPTask");
	
					if(item.getProperty("type", "").equalsIgnoreCase("DIR")){
						newItems.addElement(item);
					}else{
						msg("Decrypting "+vrl.safe());
						Start.checkStatus(tracker, this);
						try{
							String realName = null;
							// The decoded passphrase is used both for passphrase-based decryption
							// and to unlock the private key.
							String private_pass = replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""),false), item, info);
							ByteArrayOutputStream baos_public_key = new ByteArrayOutputStream();
							ByteArrayOutputStream baos_private_key = new ByteArrayOutputStream();
							// Unless key_path starts with "password:", it names the private key
							// file. When verify is "true", public_key_path is also read so the
							// signature can be checked.
							if(!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
								VRL private_key_vrl = new VRL(replace_vars_line(prefs.getProperty("key_path"), item, info));
								GenericClient cPrivateKey = Common.getClient(Common.getBaseUrl(private_key_vrl.toString()), "QualaLor7", clientLogOut);
								Common.streamCopier(null, null, cPrivateKey.download(private_key_vrl.getPath(), 0, -1, true), baos_private_key, false, true, true);
								cPrivateKey.logout();
								
								if(prefs.getProperty("verify", "false").equals("true")){
									VRL public_key_vrl = new VRL(replace_vars_line(prefs.getProperty("public_key_path"), item, info));
									GenericClient cPublicKey = Common.getClient(Common.getBaseUrl(public_key_vrl.toString()), "QualaLor7", clientLogOut);
									Common.streamCopier(null, null, cPublicKey.download(public_key_vrl.getPath(), 0, -1, true), baos_public_key, false, true, true);
									cPublicKey.logout();
								}
							}
	
							InputStream c_in=c.download(vrl.getPath(), 0, -1, true);
							OutputStream c_out=cOut.upload(vrl2.getPath(), 0, true, true);
							// verified stays true unless the verify branch runs. That branch
							// leaves realName null, so in verify mode the output name always comes
							// from the fallbacks below.
							boolean verified = true;
							if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:"))
								realName=pgp.decryptStreamPBE(c_in, private_pass, c_out);
							else if(prefs.getProperty("verify", "false").equals("true"))
								verified=pgp.decryptAndVerifyStream(c_in, new ByteArrayInputStream(baos_private_key.toByteArray()), private_pass, new ByteArrayInputStream(baos_public_key.toByteArray()), c_out);
							else
								realName=pgp.decryptStream(c_in, new ByteArrayInputStream(baos_private_key.toByteArray()), private_pass, c_out);
							if(verified==false)
								throw new Exception("Verification failed while decrypting!");
							// Sanitises the file name embedded in the data. Example: "dir/x:y.txt"
							// becomes "dir_x_y.txt". The name "filename" in any case is discarded.
							// A remaining backslash path is cut to its last segment.
							if(realName!=null && (realName.indexOf(":")>=0 || realName.indexOf("/")>=0))
								realName=realName.replace(':', '_').replace('/', '_');
							if(realName!=null && realName.equalsIgnoreCase("filename"))
								realName=null;
							if(realName!=null && (realName.indexOf("/")>=0 || realName.indexOf("\\")>=0))
								realName=Common.last(realName);
							// Fallbacks if no usable embedded name is left. For a source named
							// "report.csv.pgp" or ".gpg", the last four characters are dropped,
							// giving "report.csv". Any other source keeps its own name.
							if((realName==null || realName.equals("")) && (vrl.toString().toUpperCase().endsWith(".PGP") || vrl.toString().toUpperCase().endsWith(".GPG")))
								realName=Common.last(vrl.getName().substring(0, vrl.getName().length()-4));
							if(realName==null || realName.equals(""))
								realName=Common.last(vrl.getName());
							c_in.close();
							c_out.close();
							// The source is also deleted when its name equals the chosen realName
							// ignoring case. This removes it before the decrypted file is renamed
							// onto that same name, even when delete_original is "false".
							if(prefs.getProperty("delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName))
								c.delete(vrl.getPath());
							// The final location is the source folder plus realName. The item's
							// url, names, md5 and size are then pointed at it.
							VRL vrl3=new VRL(Common.all_but_last(item.getProperty("url"))+realName);
							cOut.rename(vrl2.getPath(), vrl3.getPath());
							item.put("url", vrl3.toString());
							item.put("the_file_name",realName);
							item.put("name", realName);
							item.put("the_file_md5",cOut.getLastMd5());
							item.put("md5",cOut.getLastMd5());
							try{
								item.put("size",cOut.stat(vrl3.getPath()).getProperty("size"));
							}catch(Exception e){msg(e);}
							// With process_first "true", the decrypted item is placed at the front
							// of newItems instead of the end.
							if(prefs.getProperty("process_first", "false").equals("true"))
								newItems.insertElementAt(item, 0);
							else
								newItems.addElement(item);
						}catch(Exception e){
							// An error containing "error setting asymmetric cipher" prints a hint
							// about the strong cryptography policy files. In every case the
							// failure is kept and the item is passed on.
							if((e+"").toLowerCase().indexOf("error setting asymmetric cipher")>=0){
								msg("WARNING: Max encryption strength is 128bit.");
								msg("Strong cryptography extensions are not installed.  Decryption won't work with this key as a result.");
								msg("The files must be downloaded manually and installed in your Java lib/security folder.");
								msg("Find from Google: https://www.google.com/search?q=java+jce+policy"); 
								msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html"); 
								msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html"); 
								msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
								msg("Windows install location: C:\\Program Files\\Java\\jre7\\lib\\security\\");
							}
							e2=e;
							msg(e);
							newItems.addElement(item);
						}
					}
					Start.checkStatus(tracker, this);
				}finally{
					cOut.logout();
				}
			}finally{
				c.logout();
			}
		}
		// Rethrows the last failure after all files are done, so run() records it in error.
		if(e2!=null)
			throw e2;
		return true;
	}
}
