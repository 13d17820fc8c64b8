package crushftp.handlers;

/*
 * Stand-in for the host's trust-all SSL socket factory, which javax.mail loads by name when a task
 * sets acceptAnyCert: it accepts any server certificate.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactoryLDAP extends SSLSocketFactory {

	SSLSocketFactory factory;

	public SSLSocketFactoryLDAP() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, new SecureRandom());
			factory = ctx.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SocketFactory getDefault() {
		return new SSLSocketFactoryLDAP();
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
