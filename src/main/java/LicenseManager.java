/*
 * Decides whether the MIDlet is licensed by calling an HTTP verify URL built from app properties,
 * and keeps a status byte plus check times in the record store "spoon_mrc". LicenseManager creates
 * a VerifyTask whose constructor loads and then saves that record. verify() decides whether a
 * check is due and starts a worker thread running VerifyTask.run(), joining it when asked to. The
 * worker can show itself as a progress screen, fetches the license code header, maps it to a
 * status, saves the record and then restores the previous screen. The inner class reaches the
 * outer fields through the static accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class LicenseManager 
{
	private VerifyTask verifier = null;
	private LicenseData license = null;
	private byte pendingState = -1;
	private MIDlet midlet = null;
	/**
	 * Set to 0, 1, 2 or -1 by the mark methods. isLicensed accepts 0 and -1, so the starting -1
	 * counts as licensed until a stored or fetched value replaces it.
	 */
	public byte status = -1;
	private boolean verifyEnabled = false;
	
	/**
	 * Throws LicenseException through VerifyTask when MRC-VerifyUrl, CarrierDeviceId or QPassId is
	 * missing from the app properties.
	 */
	public LicenseManager(MIDlet midlet, boolean verifyEnabled) throws LicenseException
	{
		this.midlet = midlet;
		this.verifyEnabled = verifyEnabled;		
		verifier = new VerifyTask();
	}
	
	public final boolean verify(boolean synch)
	{
		if(verifier == null)
			return false;
		
		return verifier.verify(synch);
	}
		 
	/**
	 * Acts both as the progress screen that gets displayed and as the Runnable for the worker
	 * thread.
	 */
	private final class VerifyTask extends GameCanvas implements Runnable
	{
		/**
		 * Time in milliseconds of the last check, or -1 if none has run. It is compared against a
		 * 24-hour window in verify and handleExpired.
		 */
		private long lastCheck = -1;
		/**
		 * saveState sets this from lastCheck while it is not positive, so once set it holds the
		 * first saved positive check time.
		 */
		private long lastRetry = -1;
		private String carrierId = null;
		private String verifyUrl = null;
		private Thread worker = null;
		private boolean finished = false;
		private int barHeight = 32;
		private Image icon = null;
		private String statusText = null;
		private String passId = null;
		/**
		 * Holds -2 on failure or as the default, -1 after a SecurityException, and otherwise the
		 * X-MRC-LicenseCode header value.
		 */
		private int responseCode = -2;
		private HttpConnection connection = null;
		
		private boolean verifying = true;
		
		public VerifyTask() throws LicenseException
		{
			verifyUrl = getMidlet(LicenseManager.this).getAppProperty("MRC-VerifyUrl");
			if(verifyUrl == null)
				throw new LicenseException("MRC-VerifyUrl");
			
			carrierId = getMidlet(LicenseManager.this).getAppProperty("CarrierDeviceId");
			if(carrierId == null)
				throw new LicenseException("CarrierDeviceId");
			
			passId = getMidlet(LicenseManager.this).getAppProperty("QPassId");
			if(passId == null)
				throw new LicenseException("QPassId");
				
			// String concatenation runs left to right, so the ints become text; for example, appId
			// A and subid B give "?appId=A&subid=B&apiVer=1.0.3".
			verifyUrl = verifyUrl + "?appId=" + passId + "&subid=" + carrierId + "&apiVer=" + 1 + "." + 0 + "." + 3;
				
			loadState();
			
			// Writing straight back creates the record when it is missing, and lets saveState set
			// lastRetry.
			saveState();
			
			if(isVerifyEnabled(LicenseManager.this))
				updateBarHeight();
		}
		
		public final synchronized boolean verify(boolean synch) 
		{
			Thread w = worker;
			boolean checkRequired = false;
			long now = System.currentTimeMillis();
			
			try
			{
				//Re-check unless the license is valid and was checked within the last 24 hours
				if(status != 0  || now >= (lastCheck + 86400000L))
				{
					checkRequired = true;
					verifying = true;
				}
				else
				{
					// With a fresh valid status, a worker still starts when license is set, but
					// verifying is false, so run skips the network fetch.
					checkRequired = license != null;
					verifying = false;
				}
				
				String onceDaily = getMidlet(LicenseManager.this).getAppProperty("MRC-AllwaysVerify");
				// The match is case sensitive: only "true" or "TRUE" forces a full check.
				if(onceDaily != null && (onceDaily.equals("true") || onceDaily.equals("TRUE")))
				{
					checkRequired = true;
					verifying = true;
				}
	
				if(checkRequired)
				{
					// Only one worker runs at a time. run sets worker back to null when it ends,
					// which lets a later call start a new one.
					if(worker == null)
					{
						worker = new Thread(this);
						w = worker;
						worker.start();
						Thread.yield();
					}
						
					//Wait for completion
					if(w != null && synch)
						w.join();
				}
			}
			catch(Exception shouldNeverHappen)
			{
				//Do Nothing
			}
			
			//Return the current status
			return isLicensed();
		}
		
		/**
		 * The bar is the icon height plus 4. On screens at most 128 tall it is capped to 64 only
		 * when above 68; for example, an icon 70 tall gives 74 and becomes 64, while 62 gives 66
		 * and stays.
		 */
		private void updateBarHeight()
		{
			try
			{
				icon = loadIcon();
				
				if(icon != null)
				{
					barHeight = ImageLoader.getImageHeight(icon) + 4;
					
					if(barHeight > 68 && getHeight() <= 128)
						barHeight = 64;
				}
				else if (getHeight() <= 128)
					barHeight = 64;
				else
					barHeight = 32;
			}
			catch (Exception ignored)
			{ }
		}
		
		private Image loadIcon()
		{
			Image ico = null;
			
			try
			{
				String iconUrl = null;
				
				iconUrl = getMidlet(LicenseManager.this).getAppProperty("MIDlet-Icon");
				
				if(iconUrl == null)
				{
					String mid1 = getMidlet(LicenseManager.this).getAppProperty("MIDlet-1");
					
					if(mid1 != null)
					{
						int ndx = mid1.indexOf(",");
						// MIDlet-1 is split on commas and the text between the first and second
						// comma is taken, so "Game,/i.png,Main" gives "/i.png". With no second
						// comma, substring throws, and the catch returns null.
						iconUrl = mid1.substring(ndx + 1, mid1.indexOf(",", ndx + 1));
					}
				}
				
				if(iconUrl != null && iconUrl.trim().length() != 0)
					ico = ImageLoader.loadImage(iconUrl);
			}
			catch(Exception ignored)
			{ }
			
			return ico;
		}
		
		/**
		 * The record holds 17 bytes: the status byte and two longs for lastCheck and lastRetry.
		 * The first save adds it, and later saves overwrite record 1.
		 */
		private void saveState()
		{		
			RecordStore rstore = null;
			DataOutputStream os = null;
			ByteArrayOutputStream bos =  null;
			
			try
			{
				rstore = RecordStore.openRecordStore("spoon_mrc", true);
			
				if(rstore != null)
				{
					bos = new ByteArrayOutputStream();
					os = new DataOutputStream(bos);
					os.write(status);							
					os.writeLong(lastCheck);
					
					if(lastRetry <= 0)
						lastRetry = lastCheck;
					
					os.writeLong(lastRetry);
						
					if(rstore.getNumRecords() <= 0)
						rstore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
					else
						rstore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
						
					bos.close();
					// Nulling each stream after it closes keeps the finally block from closing it
					// a second time, both here and in loadState.
					bos = null;
					
					os.close();
					os = null;
					
					rstore.closeRecordStore();
					rstore = null;
				}				
			}
			catch (Exception e)
			{
			}
			finally
			{
				try { if(os != null) os.close(); } catch (Exception ignore_me){}
				try { if(bos != null) bos.close(); } catch (Exception ignore_me){}
				try { if(rstore != null) rstore.closeRecordStore(); } catch (Exception ignore_me){}				
			}
		}
		
		private void loadState()
		{
			RecordStore rstore = null;
			DataInputStream is = null;
			ByteArrayInputStream bis = null;
			try
			{
				// The store is not created here, so when it is missing the open throws and status
				// and times keep their defaults.
				rstore = RecordStore.openRecordStore("spoon_mrc", false);
				if(rstore != null)
				{
					bis = new ByteArrayInputStream(rstore.getRecord(1));
					
					is = new DataInputStream(bis);

					status = (byte)is.readByte();							
					lastCheck = is.readLong();
					lastRetry = is.readLong();
					
					is.close();
					is = null;
					bis.close();
					bis = null;
					rstore.closeRecordStore();
					rstore = null;
				}				
			}
			catch (Exception e)
			{
			}
			finally
			{					
				try {if(is != null) is.close();} catch (Exception ignore_me){}
				try {if(bis != null) bis.close();} catch (Exception ignore_me){}
				try {if(rstore != null) rstore.closeRecordStore();} catch (Exception ignore_me){}
			}
		}
		
		private String fetchLicense()
		{
			// The timestamp parameter gives each request a distinct URL.
			String URL = verifyUrl + "&rnd=" + System.currentTimeMillis();
			
			try
			{
				updateStatusText((byte) 0);
				
				connection = (HttpConnection)Connector.open(URL);
				
				if(connection != null)
				{
					// Opening the stream sends the request, so the response code can be read. The
					// method always returns null; its result is left in responseCode.
					connection.openDataInputStream();
					responseCode = connection.getResponseCode();
				}
				
				updateStatusText((byte) 1);
				
				responseCode = responseCode == 200 ? connection.getHeaderFieldInt("X-MRC-LicenseCode", -2) : -2;
				
			}
			catch (SecurityException s)
			{
				// run sends -1 to handleExpired.
				responseCode = -1;
			}
			catch (Exception e)
			{
				responseCode = -2;
			}
			finally
			{									
				try 
				{
					if(connection != null)
					{ 					
						connection.close();
					}
					
					connection = null;
				} 
				catch (Exception e)
				{
					connection = null;
				}
			}
				
			return null;
		}
		
		//Valid (0) or unreachable (-1) both count as licensed
		private boolean isLicensed()
		{
			if(status == 0 || status == -1)
				return true;
			
			return false;
		}
		
		public final void paint(Graphics g) 
		{
			int strWidth = 0;
			int strHeight = 0;
			boolean divider = true;
			int hdiv = getWidth() >> 1;
			int border = 4;
			
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight()) ;
			
			// The bar is centred vertically; for example, a height of 160 and barHeight 32 give y1
			// = 80-16-1 = 63.
			int y1 = (getHeight() >> 1) - (barHeight >> 1);
			y1--;
			
			//Draw boxed dialog with black border 
			g.setColor(0, 0, 0);	
			
			g.drawRect(0,y1, getWidth() - (border >> 2), barHeight + (border >> 2));
			g.setColor(0);
			g.fillRect(border >> 2, y1 + (border >> 2), getWidth() - (border >> 2), barHeight);
			
			//Display Image
			if(icon != null)
			{
				ImageLoader.drawImage(g, icon, border >> 2, y1 + (border >> 1), Graphics.TOP | Graphics.LEFT);
				
				if(statusText != null)
				{
					strWidth = 0;
					strHeight = 0;
					strWidth = g.getFont().stringWidth(statusText);
					strHeight = ImageLoader.getImageHeight(icon);
					
					// When the text will not fit beside an icon, it is left-aligned just past the
					// icon; for example, an icon 24 tall makes border 29 and x 28.
					border = strHeight + 1 + (border);						
					
					if((getWidth() - (border)) < strWidth)
					{
						divider = false;
						hdiv = border - 1;
					}
				}
			}
			
			//Display Status Text
			if(statusText != null)
			{
				g.setColor(255, 255, 255);
				g.drawString(statusText, hdiv, y1 + (barHeight >> 2) - 2, Graphics.TOP | (divider ? Graphics.HCENTER : Graphics.LEFT));
			}
		}
		
		public final void run() 
		{
			Display d = null;
			Displayable prev = null;
			long now = System.currentTimeMillis();
			
			try 
			{
				// The screen is shown only when verification is enabled; otherwise the check runs
				// without any display.
				if(isVerifyEnabled(LicenseManager.this) && !finished)
				{
					d = Display.getDisplay(getMidlet(LicenseManager.this));
					prev = d.getCurrent();
					d.setCurrent(this);
					
					repaint();
					serviceRepaints();
				}
				
				if(!finished && verifying)
					fetchLicense();
				
				if(!finished)
					updateStatusText((byte) 2);
				
				if(isVerifyEnabled(LicenseManager.this) && !finished && verifying)
				{
					repaint();
					serviceRepaints();
				}
				
				if(!finished && isVerifyEnabled(LicenseManager.this) && verifying)
				{
					repaint();
					serviceRepaints();
				}
				
				if(!finished && verifying)
				{
					//License code reported by the server
					switch(responseCode)
					{
						// 900 sets status 0, 901 sets 2, 902 sets 1 and 903 sets -1. Any other
						// code, -2 included, leaves status as it is and sets lastCheck only if it
						// was never set.
						case -1:
							handleExpired(now);
							break;
						case 900:
							markValid(now);
							break;
						case 901:
							markExpired(now);
							break;
						case 902:
							markServerDenied(now);
							break;
						case 903:
							markUnreachable(now);
							break;
						default:
							if(lastCheck <= 0)
								lastCheck = now;
					}
				}
					
				// No text is defined for state 3, so it only records the state; state 4 then shows
				// text based on the status just set.
				updateStatusText((byte) 3);
				updateStatusText((byte) 4);
				
				if(isVerifyEnabled(LicenseManager.this) && !finished)
				{
					repaint();
					serviceRepaints();
					
					if(verifying)
						Thread.sleep(100);
					else
						Thread.yield();
					
					repaint();
					serviceRepaints();
				}
				
				if(!finished && verifying)
					saveState();
				
				if(isVerifyEnabled(LicenseManager.this))
				{
					repaint();
					serviceRepaints();
					// The result stays on screen for two seconds before the previous screen comes
					// back.
					Thread.sleep(2000L);
					
					if(prev != null)
					{
						d.setCurrent(prev);
						
						repaint();
						serviceRepaints();
					}
				}
			}
			catch(Exception e)
			{
			}
			
			// An exception anywhere above jumps straight here, so the worker slot is always
			// cleared.
			worker = null;
			releaseResources();
		}
		
		private void markUnreachable(long now) 
		{
			lastCheck = now;
			status = -1;
		}
		
		private void handleExpired(long now) 
		{
			lastCheck = now;
			// The status drops from -1 to 2 only after lastRetry is at least 24 hours old; for
			// example, with lastRetry T, now = T+86400000 expires it, one millisecond less does
			// not. In any other case only lastCheck changes.
			if((status == -1)
					&& (lastRetry > 0)
					&& (lastRetry + 86400000L) <= now)
			{
				markExpired(now);
			}		
		}

		private void markExpired(long now) 
		{
			lastCheck = now;
			status = 2;		
		}

		private void markServerDenied(long now) 
		{
			lastCheck = now;
			status = 1;
			
		}

		private void markValid(long now) 
		{
			lastCheck = now;
			status = 0;
		}
		private void updateStatusText(byte state)
		{			
			try
			{
				// The outer pendingState is updated even when the display is off. States with no
				// case leave the text unchanged.
				setPendingState(LicenseManager.this, state);

				if(!isVerifyEnabled(LicenseManager.this))
					return;
				
				switch(getPendingState(LicenseManager.this))
				{
					case 0:
						statusText = "Connecting...";
						break;
						
					case 1:
						statusText = "Retrieving Data...";
						break;
						
					case 2:
						statusText = "Validating License...";
						break;
						
					case 4:
						if(isLicensed())
							statusText = "License Valid";			
						else
							statusText = "Invalid License";
						break;			
				}
			}
			catch (Exception ignored) 
			{ }	
		}
		private void releaseResources() 
		{	
			try
			{
				System.gc();
				Thread.yield();
				if(connection != null)
					connection.close();
			}
			catch (Exception e)
			{ }
		}
	}

	public static final MIDlet getMidlet(LicenseManager o) 
	{
		return o.midlet;
	}

	public static final boolean isVerifyEnabled(LicenseManager o)
	{
		return o.verifyEnabled;
	}

	public static final byte getStatus(LicenseManager o)
	{
		return o.status;
	}

	public static final LicenseData getLicense(LicenseManager o)
	{
		return o.license;
	}
	
	public static final byte setStatus(LicenseManager o, byte status) 
	{
		o.status = status;
		return status;
	}

	public static final byte setPendingState(LicenseManager o, byte pendingState)
	{
		o.pendingState = pendingState;
		return pendingState;
	}

	public static final byte getPendingState(LicenseManager o) 
	{
		return o.pendingState;
	}
}
