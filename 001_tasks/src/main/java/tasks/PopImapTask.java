/*
 * Pulls messages from a mailbox through JavaMail and filters them by read state, subject, sender
 * and recipient. It writes chosen body parts and attachments to a destination URL as new items.
 * run opens the store and folders, walks the messages in order and passes each message's content
 * to extractContent. extractContent recurses through multipart and embedded messages and uploads
 * each accepted part through a GenericClient. The shared field d carries the date of the current
 * message or embedded message into each item's modified time, and run restores it afterwards.
 * After a successful extraction a message may be marked read, copied to a second folder or flagged
 * deleted, and these changes are committed when the folders close with expunge.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.sun.mail.imap.IMAPNestedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class PopImapTask extends Task
{
	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	public void run()
	{
		try
		{
			// Incoming items pass through unchanged, and extracted parts are appended after them.
			newItems.addAll(items);
			Start.checkStatus(tracker, this);
			Folder srcMailFolder = null;
			Folder dstMailFolder = null;
			Store mailStore = null;
			// The inherited date d is overwritten for each message, so its value is saved here and
			// restored in the finally block.
			Date originalDate = d;

			// Tracks the message being handled so the catch below can undo its read flag; last_x
			// stays -1 until a message is reached.
			Message lastMessage = null;
			int last_x = -1;
			try
			{
				// Runs only when the enterprise_level system property parses to a positive number;
				// the default of 0 makes the task fail.
				if(Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0)
					throw new Exception("This feature is only for Enterprise licenses.");

				Properties prop = new Properties();

				// These JVM-wide settings make JavaMail decode encoded parameters and attachment
				// file names, which extractContent uses to name files.
				System.setProperty("mail.mime.decodeparameters", "true");
				System.setProperty("mail.mime.encodefilename", "true");
				System.setProperty("mail.mime.decodefilename", "true");

				// Both the imap and imaps keys are set so the same fetch settings apply whichever
				// protocol is chosen; fetchsize defaults to 1048576 bytes, which is 1 MiB.
				prop.put("mail.imap.partialfetch", prefs.getProperty("mail_partialfetch", "false"));
				prop.put("mail.imap.fetchsize", prefs.getProperty("mail_fetchsize", "1048576"));
				prop.put("mail.imaps.partialfetch", prefs.getProperty("mail_partialfetch", "false"));
				prop.put("mail.imaps.fetchsize", prefs.getProperty("mail_fetchsize", "1048576"));

				// Socket read timeout of 300000 ms, which is five minutes, for both protocols.
				prop.setProperty("mail.imaps.timeout", "300000");
				prop.setProperty("mail.imap.timeout", "300000");
				
				// When acceptAnyCert is on and the protocol is imaps, SSL sockets come from the
				// named socket factory class instead of the default one.
				if(prefs.getProperty("acceptAnyCert", "false").equals("true") && prefs.getProperty("mail_protocol", "imaps").equals("imaps"))
				{
					prop.put("mail.imap.ssl.enable", "true");
					prop.put("mail.imap.ssl.socketFactory.class", "crushftp.handlers.SSLSocketFactoryLDAP");
					prop.put("mail.imaps.ssl.socketFactory.class", "crushftp.handlers.SSLSocketFactoryLDAP");
				}
				
				prop.put("mail.imap.starttls.enable", prefs.getProperty("start_tls", "false"));
				prop.put("mail.imaps.starttls.enable", prefs.getProperty("start_tls", "false"));

				// The protocol setting may contain variables, which are resolved against info
				// before the store is chosen.
				prop.put("mail.store.protocol", replace_vars_line(prefs.getProperty("mail_protocol", "imaps"), new Properties(), info));
				// Each run gets its own session, so these properties are the ones it uses.
				Session session = Session.getInstance(prop, null);
				session.setDebug(prefs.getProperty("mail_debug", "false").equals("true"));
				mailStore = session.getStore(prop.getProperty("mail.store.protocol"));

				String pass = prefs.getProperty("mail_pass");
				// The stored password is decrypted before any variables in it are replaced.
				pass = Common.encryptDecrypt(pass, false);
				msg("Connecting to server " + prop.getProperty("mail.store.protocol") + "://" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port"));
				// Host, port, user and password all go through variable replacement; the port must
				// resolve to an integer, or parseInt throws and the run fails.
				mailStore.connect(replace_vars_line(prefs.getProperty("mail_host"), new Properties(), info), Integer.parseInt(replace_vars_line(prefs.getProperty("mail_port", "imaps"), new Properties(), info)), replace_vars_line(prefs.getProperty("mail_user"), new Properties(), info), replace_vars_line(pass, new Properties(), info));
				srcMailFolder = mailStore.getFolder(prefs.getProperty("mail_inbox", "Inbox"));
				// An empty mail_copy_folder leaves dstMailFolder null, which turns copying off.
				if(!prefs.getProperty("mail_copy_folder", "").equals(""))
					dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));

				// Both folders open read-write because flags are changed and messages are copied.
				if(dstMailFolder != null)
					dstMailFolder.open(Folder.READ_WRITE);
				srcMailFolder.open(Folder.READ_WRITE);

				Message[] messages = srcMailFolder.getMessages();
				msg("Found " + messages.length + " messages.");
				int processed = 0;
				for(int x = 0; x < messages.length; x++)
				{
					// With process_first set, the loop stops after the first message that reached
					// extraction; skipped messages don't count.
					if(processed > 0 && prefs.getProperty("process_first", "false").equals("true"))
					{
						break;
					}
					Start.checkStatus(tracker, this);
					Message message = messages[x];
					lastMessage = message;
					last_x = x;
					// The message date falls back from sent date to received date to the current
					// time, so d is never null for items built from this message.
					d = message.getSentDate();

					if(d == null)
						d = message.getReceivedDate();

					if(d == null)
						d = new Date();

					// When mail_unread is true, only unread messages are processed.
					if(message.isSet(Flags.Flag.SEEN) && replace_vars_line(this.prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true"))
					{
						msg("Skipping message " + x + " since its already read.");
						continue;
					}
					String subject = message.getSubject();
					if(subject == null)
						subject = "";

					// The sender comes from the first Reply-To address, or else the first From
					// address; errors reading either header are ignored and the default value
					// stays.
					String from = "unknown@domain.com";
					try
					{
						if(message.getReplyTo().length >= 1)
							from = message.getReplyTo()[0].toString();
					}
					catch(Exception e)
					{}
					try
					{
						if(from.equals("unknown@domain.com") && message.getFrom().length >= 1)
							from = message.getFrom()[0].toString();
					}
					catch(Exception e)
					{}
					Address[] to = message.getAllRecipients();

					// Filters are matched with Common.do_search, first against the subject and
					// then against the sender; a failed match skips the message.
					if(!Common.do_search(replace_vars_line(this.prefs.getProperty("mail_subject_filter"), new Properties(), info), subject, false, 0))
					{
						msg("Skipping message " + x + " since subject doesn't match.");
						continue;
					}
					if(!Common.do_search(replace_vars_line(this.prefs.getProperty("mail_from_filter"), new Properties(), info), from, false, 0))
					{
						msg("Skipping message " + x + " since from doesn't match.");
						continue;
					}
					boolean found_one = false;
					// A message with no recipients passes only when the to filter is the default
					// *; otherwise at least one recipient must match.
					if(to == null && prefs.getProperty("mail_to_filter", "*").equals("*"))
						found_one = true;
					for(int xx = 0; to != null && xx < to.length; xx++)
					{
						if(Common.do_search(replace_vars_line(this.prefs.getProperty("mail_to_filter", "*"), new Properties(), info), to[xx].toString(), false, 0))
						{
							found_one = true;
						}
					}
					if(!found_one)
					{
						msg("Skipping message " + x + " since to doesn't match.");
						continue;
					}
					if(from.indexOf("<") >= 0 && from.indexOf(">") >= 0)
					{
						from = from.substring(from.indexOf("<") + 1, from.indexOf(">"));
					}
					msg("Extracting message " + x + " from:" + from + " subject:" + subject);

					Object msg_content = null;
					try
					{
						// getContent can fail on some servers; the fallback fetches the message by
						// its 1-based number x + 1, copies it into a local MimeMessage and parses
						// it there.
						msg_content = message.getContent();
					}
					catch(Exception e)
					{
						msg("IMAP server bug, attempting raw message download and local parsing:" + e);
						msg_content = new MimeMessage((MimeMessage) srcMailFolder.getMessage(x + 1)).getContent();
					}

					// The count goes up before extraction, so a message whose extraction throws
					// still counts toward process_first and the final total.
					processed++;
					try
					{
						// An extraction error is logged and the message is skipped without being
						// marked read, copied or deleted.
						extractContent(msg_content, x, subject, from, 0);
					}
					catch(Exception e)
					{
						msg(e);
						continue;
					}
					// Read, copy and delete actions happen only after a successful extraction; the
					// deletion takes effect when the source folder is closed with expunge.
					if(replace_vars_line(this.prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true"))
					{
						msg("Marking message " + x + " as read.");
						message.setFlag(Flags.Flag.SEEN, true);
					}
					if(dstMailFolder != null)
					{
						srcMailFolder.copyMessages(new Message[]
						{
								message
						}, dstMailFolder);
						msg("Copying message " + x + " to copy folder.");
					}
					if(replace_vars_line(this.prefs.getProperty("mail_delete"), new Properties(), info).equalsIgnoreCase("true"))
					{
						msg("Marking message " + x + " as deleted.");
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
				msg("Finished processing " + processed + " messages.");
			}
			catch(Exception e)
			{
				// On a failure outside per-message extraction, the last message touched is set
				// unread again when mail_read is on, and the error is rethrown to the outer
				// handler.
				msg(e);
				if(replace_vars_line(this.prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true"))
				{
					msg("Marking message " + last_x + " as unread due to failure with extraction.");
					if(lastMessage != null)
						lastMessage.setFlag(Flags.Flag.SEEN, false);
				}
				throw e;
			}
			finally
			{
				// close(true) expunges messages flagged deleted; the store is closed last, and d
				// is restored even after errors.
				if(srcMailFolder != null && srcMailFolder.isOpen())
				{
					srcMailFolder.close(true);
				}
				if(dstMailFolder != null && dstMailFolder.isOpen())
				{
					dstMailFolder.close(true);
				}
				if(mailStore != null)
				{
					mailStore.close();
				}
				d = originalDate;
			}
		}
		catch(Exception e)
		{
			// The error is stored in error and logged; the last item being written is added to
			// newItems if it is missing, so later steps still see it.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(lastItem != null && newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}
	/**
	 * Walks one message's content tree: plain text is wrapped in a single-part multipart, and each
	 * part is classified and named. A part is uploaded to the resolved mail_path URL and added to
	 * newItems when mail_body, mail_attachments and the file filter allow it. index is the message
	 * position used in generated names, and depth counts the embedded messages descended through,
	 * filling {mail_depth}.
	 */
	public void extractContent(Object content, int index, String subject, String from, int depth) throws Exception
	{
		if(content instanceof String)
		{
			Multipart m = new MimeMultipart();
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(content.toString());
			m.addBodyPart(bp);
			content = m;
		}
		// recursive!
		if(content instanceof Multipart)
		{
			msg("Checking body part count:" + ((Multipart) content).getCount());
			// An embedded message sets its own subject and date for its part only.
			String subject0 = subject;
			Date d0 = d;
			for(int x = 0; x < ((Multipart) content).getCount(); x++)
			{
				subject = subject0;
				d = d0;
				Start.checkStatus(tracker, this);
				MimeBodyPart part = (MimeBodyPart) ((Multipart) content).getBodyPart(x);
				Object mcontent = null;
				try
				{
					mcontent = part.getContent();
				}
				catch(IOException e)
				{
					// A part with no content is logged and treated as null content; any other read
					// error aborts this message.
					if((e + "").indexOf("No content") >= 0)
					{
						msg(e + "");
					}
					else
					{
						throw e;
					}
				}

				// Nested multiparts recurse at the same depth, and embedded IMAP messages recurse
				// one level deeper; when recurse_messages is false, embedded messages fall through
				// and are saved as a part.
				if(mcontent instanceof Multipart)
				{
					extractContent(mcontent, index, subject, from, depth);

				}
				else if(mcontent instanceof IMAPNestedMessage && prefs.getProperty("recurse_messages", "true").equalsIgnoreCase("true"))
				{
					extractContent(((IMAPNestedMessage) mcontent).getContent(), index, subject, from, depth + 1);
				}
				else
					{
					Start.checkStatus(tracker, this);

					// type becomes the output file name: a fixed name for each text body kind, or
					// the decoded, NFC-normalized attachment name, which wins when present.
					String type = "";

					//content of the email themselves
					if(part.isMimeType("text/html"))
					{
						type = "body.html";
					}
					else if(part.isMimeType("text/plain"))
					{
						type = "body.txt";
					}
					else if(part.isMimeType("text/xml"))
					{
						type = "body.xml";
					}

					//the file name of the attachments
					if(part.getDataHandler().getName() != null)
					{
						type = Normalizer.normalize(MimeUtility.decodeText(part.getFileName()), Normalizer.Form.NFC);
					}

				
					String prepend = null;
					// An unnamed embedded message is saved as a .eml file, with its header lines
					// joined by CRLF and written before the part's bytes. Its name is the subject
					// plus a date pattern and the message and part indexes, for example Report
					// {dd}{MM}{yy}_{HH}{mm}{ss}_3_1.eml for part 1 of message 3. d takes that
					// message's date.
					if(type.equals("") && (mcontent instanceof IMAPNestedMessage))
					{
						prepend = "";
						subject = ((IMAPNestedMessage) mcontent).getSubject();
						if(subject == null)
							subject = "";
						Enumeration headers = ((IMAPNestedMessage) mcontent).getAllHeaderLines();
						while(headers.hasMoreElements())
						{
							prepend += headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((IMAPNestedMessage) mcontent).getSentDate();

						if(d == null)
							d = ((IMAPNestedMessage) mcontent).getReceivedDate();

						if(d == null)
							d = new Date();

					}
					else if(type.equals("") && (mcontent instanceof MimeMessage))
					{
						prepend = "";
						subject = ((MimeMessage) mcontent).getSubject();
						if(subject == null)
							subject = "";
						Enumeration headers = ((MimeMessage) mcontent).getAllHeaderLines();
						while(headers.hasMoreElements())
						{
							prepend += headers.nextElement() + "\r\n";
						}
						type = subject.trim();
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((MimeMessage) mcontent).getSentDate();

						if(d == null)
							d = ((MimeMessage) mcontent).getReceivedDate();

						if(d == null)
							d = new Date();
					}
					else if(type.equals(""))
					{
						// Unnamed, unknown parts are parsed as a whole message and recursed into;
						// the remaining sibling parts follow.
						type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), (InputStream) mcontent);
						msg("Pulling out attachment base64decoded:" + index + ":" + type + ":" + message);
						extractContent(message.getContent(), index, subject, from, depth);
						// continue skips the write below, because the recursive call has already
						// handled the parsed message's parts.
						continue;
					}

					//clean file name
					type = type.trim();
					type = type.replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_');
					type = type.replace('\"', '_').replace('*', '_').replace('|', '_');
					type = type.replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_');
					type += "                                                                                                                                                                                                        ";
					type = type.substring(0, 200);
					type = type.trim();

					msg("Pulling out attachment:" + index + ":" + type + ":" + ((mcontent == null) ? "null class" : mcontent.getClass() + ""));
					// The item's fields feed variable replacement in mail_path, mail_name and the
					// file filter; from_prefix is the part of the sender before the @.
					Properties item = new Properties();
					item.put("subject", subject);
					item.put("from", from);
					item.put("from_prefix", from.substring(0, from.indexOf("@")).trim());
					item.put("mail_index", index + "");
					item.put("mail_type", type + "");
					item.put("the_file_path2", "");
					item.put("url", replace_vars_line(prefs.getProperty("mail_path"), item, info));
					if(item.getProperty("url").indexOf(":") < 3)
					{
						if(item.getProperty("url").startsWith("/"))
							item.put("url", "file:/" + item.getProperty("url"));
						else
							item.put("url", "file://" + item.getProperty("url"));
					}

					item.put("the_file_name", type);
					//replace vars in filename (aka type)
					type = replace_vars_line(type, item, info).trim();
					type = type.replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_');
					item.put("mail_type", type + "");
					item.put("the_file_name", type);
					item.put("the_file_path", replace_vars_line(prefs.getProperty("mail_path"), item, info).trim().replace('\t', '_') + type);
					// mail_name gives the final file name, with {mail_depth} filled by the nesting
					// depth; name, path and url are rebuilt from it, replacing the earlier
					// the_file_path values.
					String mail_name = replace_vars_line(prefs.getProperty("mail_name"), item, info);
					mail_name = Common.replace_str(mail_name, "{mail_depth}", depth + "");
					item.put("the_file_name", mail_name);
					item.put("name", mail_name);
					item.put("the_file_path", "/" + mail_name);
					item.put("path", "/" + mail_name);
					// modified is the current value of d in epoch milliseconds, which is the date
					// of the outer or embedded message.
					item.put("modified", d.getTime() + "");
					item.put("url", item.getProperty("url") + mail_name);

					// decide whether this part gets written out
					boolean ok = false;
					// Body parts are kept when mail_body is true; other parts are kept when
					// mail_attachments is true and their name matches mail_file_filter.
					if(replace_vars_line(this.prefs.getProperty("mail_body"), new Properties(), info).equalsIgnoreCase("true") && (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml")))
					{
						ok = true;
					}
					if(replace_vars_line(this.prefs.getProperty("mail_attachments"), new Properties(), info).equalsIgnoreCase("true") && !type.equals("body.txt") && !type.equals("body.html") && !type.equals("body.xml"))
					{
						if(!Common.do_search(replace_vars_line(this.prefs.getProperty("mail_file_filter"), item, info), type, false, -1))
						{
							ok = false;
						}
						else
							ok = true;
					}
					if(ok)
					{
						// Recorded so that run's error handling can add this item to newItems if
						// the write fails.
						lastItem = item;
						VRL vrl = new VRL(item.getProperty("url"));
						msg("VRL results in:" + vrl.safe());
						OutputStream out = null;
						InputStream in = null;
						boolean body = (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"));
						String bodyText = "";
						long totalBytes = 0;
						msg("Connecting to:" + VRL.safe(item));
						// For S3 the client logs in at the parent folder of the target path, and
						// otherwise with a fixed label; parent folders are created before the
						// upload stream opens.
						GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);
						try
						{
							setClientConfig(this.prefs, c, vrl);
							c.setConfig("simple", prefs.getProperty("simple", "false"));
							c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
							if(c instanceof S3CrushClient)
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
							else
								c.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
							msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
							c.makedirs(Common.all_but_last(vrl.getPath()));
							msg("Writing file to:" + vrl.safe());
							out = c.upload(vrl.getPath(), 0, true, true);
							// The header lines of an embedded message are written first in UTF-8,
							// followed by the part's decoded bytes in 32 KB chunks. A status check
							// runs between chunks so the task can be stopped partway through the
							// copy.
							if(mcontent != null)
							{
								if(prepend != null)
								{
									out.write(prepend.getBytes("UTF8"));
								}
								in = part.getInputStream();
								int bytesRead = 0;
								byte[] b = new byte[32768];
								while(bytesRead >= 0)
								{
									Start.checkStatus(tracker, this);
									bytesRead = in.read(b);
									if(bytesRead > 0)
									{
										out.write(b, 0, bytesRead);
										totalBytes += bytesRead;
										if(body)
										{
											bodyText += new String(b, 0, bytesRead, "UTF8");
										}
									}
								}
							}
							// For body parts, the item's body text is taken from the part's
							// decoded content.
							if(body)
							{
								bodyText = (String) part.getContent();
							}
						}
						finally
						{
							// The streams and the client session are closed even when the copy
							// fails.
							if(in != null)
								in.close();
							if(out != null)
								out.close();
							if(c != null)
								c.logout();
						}
						item.put("body", bodyText);
						// A non-body file smaller than a positive mail_size is deleted by its path
						// and not added; for example, mail_size 1024 drops a 500-byte attachment.
						// mail_size must parse as a long.
						if(!body && Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"), new Properties(), info)) > 0 && totalBytes < Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"), new Properties(), info)))
						{
							new File_U(vrl.getPath()).delete();
						}
						else
						{
							newItems.addElement(item);
						}
					}
				}
			}

		}
	}
}
