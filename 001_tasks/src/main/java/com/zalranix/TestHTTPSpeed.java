/*
 * Times repeated root-directory listings against local FTP and HTTP endpoints through
 * GenericClient, in a round of 10 loops and then one of 100, and prints the elapsed milliseconds
 * for each client class. The static loops and reuse_login fields set how testListDir behaves, so
 * they must be assigned before it runs. testRawHTTPDir times the same listing sent as hand-built
 * HTTP requests over one kept-alive socket.
 */
package com.zalranix;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class TestHTTPSpeed {
	
	static int loops = 10;
	static boolean reuse_login = false;
	public static void main(String args[]){
		try{
			// With reuse_login on, testListDir logs in once, outside the timed span.
			reuse_login = true;
			loops=10;
			System.out.println("DMZ:" + loops);
			testListDir(Common.getClient("ftp://127.0.0.1:21210/", "", new Vector()));
			testListDir(Common.getClient("http://127.0.0.1:8080/", "", new Vector()));
			
			loops=100;
			System.out.println("Internal:" + loops);
			testListDir(Common.getClient("ftp://127.0.0.1:2121/", "", new Vector()));
			testListDir(Common.getClient("http://127.0.0.1:8081/", "", new Vector()));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void testListDir(GenericClient c){
		try{
			if(reuse_login)
				c.login("test2", "test2", "");
			long start = System.currentTimeMillis();
			for(int x=0;x<loops;x++){
				// With reuse_login off, every loop logs out and back in, so the timing includes
				// the login cost.
				if(!reuse_login){
					c.logout();
					c.login("test2", "test2", "");
				}
				c.list("/", new Vector());
			}
			// Prints only the class's simple name, taken as the text after the last dot.
			System.out.println(c.getClass().getName().substring(c.getClass().getName().lastIndexOf(".")+1) + " listing:" + (System.currentTimeMillis() - start) + "ms.");
			
			c.logout();
		}catch(Exception e){
			e.printStackTrace();
			// A best-effort logout whose own errors are ignored.
			try{c.logout();}catch(Exception ee){}
		}
	}
	
	public static void testRawHTTPDir(){
		try{
			Socket sock = new Socket("127.0.0.1", 8081);
			BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream(),"UTF8"));
			OutputStream out = sock.getOutputStream();
			// The body is 52 characters, which matches the Content-Length header, so a change to
			// the body needs that header updated too.
			String data = "POST /WebInterface/function/ HTTP/1.1\r\n";
			
			// Request headers
			data +="Host: 127.0.0.1:8081\r\n";
			data +="Connection: keep-alive\r\n";
			data +="User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.82 Safari/537.36\r\n";
			data +="Accept: */*\r\n";
			data +="X-Requested-With: XMLHttpRequest\r\n";
			data +="Origin: http://127.0.0.1:8081\r\n";
			data +="Referer: http://127.0.0.1:8081/WebInterface/admin/index.html\r\n";
			data +="Accept-Encoding: gzip, deflate, sdch\r\n";
			data +="Accept-Language: en-US,en;q=0.8\r\n";
			data +="Cookie: PAGE_SIZE=100; mainServerInstance=; CrushAuth=1469742328914_QxJZ02Modxah19ccsn8TrxfHxh2J5D; currentAuth=2J5D\r\n";
			data +="If-None-Match: 1458134868000\r\n";
			data +="If-Modified-Since: Wed, 16 Mar 2016 13:27:48 GMT\r\n";
			data +="Content-Length: 52\r\n";
			data +="\r\n";
			// Request body
			data +="command=getXMLListing&path=/&c2f=2J5D&format=JSONOBJ";
			
			// The socket connect happens before start, so only the 100 request round trips are
			// timed.
			long start = System.currentTimeMillis();
			for(int x=0;x<100;x++){
				out.write(data.getBytes());
				out.flush();
				int content_len = 0;
				String d = " ";
				// Reads header lines up to the blank line or the end of the stream; with no
				// Content-Length header the length stays 0 and no body is read.
				while(d!= null  && !d.equals("")){
					d = br.readLine();
					if(d != null && d.startsWith("Content-Length:")){
						// Takes the text after the first colon, so "Content-Length: 52" gives 52.
						content_len = Integer.parseInt(d.split(":")[1].trim());
					}
				}
				char data_read[] = new char[content_len];
				// Reads until content_len characters have arrived, so no leftover is read as the
				// next response's headers.
				for(int n = 0, r = 0; n < content_len && r >= 0; n += Math.max(r, 0))
					r = br.read(data_read, n, content_len - n);
			}
			sock.close();
			System.out.println("HTTPRaw listing:" + (System.currentTimeMillis() - start) + "ms.");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
