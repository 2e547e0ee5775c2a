/*
 * Hosts an applet inside a top-level AWT frame, acting as both its stub and its context. The
 * constructor attaches the applet, shows the frame, reads a "Host" property from the classpath
 * resource "/manifest", and only then runs init and start. The document base and the code base
 * both come from that host string. Closing the window stops and destroys the applet and ends the
 * process, while most other context services return null or do nothing.
 */
package com.teltezo.client.app;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Emulation of an applet's environment within a frame
 */
public final class AppletWindow extends Frame implements AppletContext, AppletStub {

	public AppletWindow(Applet a, String title) {

		setTitle(title);
		applet = a;
		// The stub must be set before init so that the applet's calls such as getDocumentBase
		// reach this frame.
		applet.setStub(this);

		// Add the applet to the frame
		add(a);
		pack();
		show();

		// Read the host URL from the manifest resource
		try {
			// If the resource is absent or unreadable, the exception is caught below and hostName
			// stays null.
			InputStream manifest = this.getClass().getResourceAsStream("/manifest");
			Properties props = new Properties();
			props.load(manifest);
			manifest.close();
			hostName = props.getProperty("Host");
		}
		catch (Exception e) {e.printStackTrace();}

		// init and start run after hostName is read, so getDocumentBase already works during init.
		a.init();
		a.start();
		// isActive reports false until start has returned.
		running = true;
	}

	/**
	 * Listen for quitting
	 */
	public final boolean handleEvent(Event e) {
		if(e.id == Event.WINDOW_DESTROY) {
			running = false;
			applet.stop();
			applet.destroy();
			// System.exit ends the whole JVM, so the applet is stopped and destroyed before it.
			System.exit(0);
		}
		return super.handleEvent(e);
	}

	public final boolean isActive() {return running;}

	public final URL getDocumentBase() {
		try {
			return new URL(hostName);
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final URL getCodeBase() {return getDocumentBase();}

	public final String getParameter(String name) {return null;}

	public final AppletContext getAppletContext() {return this;}

	public final void appletResize(int width, int height) {
		Insets insets = getInsets();
		// The frame insets are added so the applet's own area gets the requested size, e.g.
		// 400x300 with insets of 30 top and 8 elsewhere gives a 416x346 frame.
		setSize(width+insets.left+insets.right, height+insets.top+insets.bottom);
	}

	public final AudioClip getAudioClip(URL url)  {return new SoundClip(url);}
	public final Image getImage(URL url)          {return Toolkit.getDefaultToolkit().getImage(url);}

	public final Iterator getStreamKeys()			{return null;}
	public final InputStream getStream(String key)	{return null;}
	public final void setStream(String key, InputStream stream) {}

	/**
	 * The name is ignored; the single hosted applet is always returned.
	 */
	public final Applet getApplet(String name)     {return applet;}
	public final Enumeration getApplets()          {return null;}
	/**
	 * The URL is only printed to standard output, not opened.
	 */
	public final void showDocument(URL url)        {System.out.println(url);}
	public final void showDocument(URL url, String target) {System.out.println(url);}
	public final void showStatus(String status) {}

	private String hostName;
	private Applet applet;
	private boolean running = false;
}
