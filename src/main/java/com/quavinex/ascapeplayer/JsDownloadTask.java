/*
 * Downloads a URL to a local file on the task thread and reports progress through log and status
 * lines. The constructor fixes the destination path; taskRun calls tryDownload, which keeps an
 * existing file, keeps a file whose size matches the server's, or streams the body into a ".temp"
 * file and renames it into place. Every exception is caught inside tryDownload and becomes a false
 * result with a failure status.
 */
package com.quavinex.ascapeplayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class JsDownloadTask extends JsTask
{
	public String url;
	public String path;
	/**
	 * Bytes written by a fresh download; stays 0 when a cached or same-size file is kept.
	 */
	public long size;
	
	JsDownloadTask(String url)
	{
		this.url=url;
		path=Util.fileNameFromURL(url);
		path=Util.getDocPath(path);		
	}
	JsDownloadTask(String url,String path)
	{
		this.url=url;
		this.path=path;
	}
	@Override
	public void taskStart()
	{
	}
	@Override
	public void taskRun()
	{
		Util.fileNameFromURL(url);
		tryDownload(this.url);
	}
	/**
	 * Returns true when the destination is kept or freshly written with the expected length;
	 * returns false on a zero content length, an empty body, or any exception, including the size
	 * mismatch thrown below.
	 */
	boolean tryDownload(String urlIn)
	{
		boolean ret=false;
		String outputFile=Util.fileNameFromURL(this.url);		// name of output file
		double t0=Util.clock();
		// try to download the file! bail if fail
		try
		{
			Util.log("JsDownloadTask: "+urlIn);
			if( Util.keepFile(this.path) )
			{
				// file exists, hack to re-use
				Util.log("file exists, hack to re-use");
				Util.status(outputFile+" cached");
				ret=true;
			}
			else
			{
				URL url = new URL(urlIn);
				// open connection and see how big file is
				Util.status(urlIn+" connecting");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setUseCaches(false);
				Util.log("connect");
				conn.connect();
				Util.log("connected");
				// getContentLength gives -1 when the server sends no length; that value skips the
				// size comparison, so an unknown-length body is always downloaded.
				long lengthOfFile = (long) conn.getContentLength();
				Util.log("length "+lengthOfFile);
				Util.log("encoding "+conn.getContentEncoding());
				Util.log("type "+conn.getContentType());
				if(lengthOfFile==0)
				{
					Util.log("zero length, abort download");
					ret=false;
				}
				else
				{
					// if it is the same size as our existing media, let it be.
					if( lengthOfFile<=0 || Util.getFileSize(this.path)!=lengthOfFile )
					{
						// file is not the same size, so re-download
						Util.log("create input stream");
						String tempFile=null;
						InputStream input = conn.getInputStream();
						
						Util.log("cleanup");
						Util.cleanupDownloads(true, 64*1000*1000);
						
						// The old destination stays untouched while the body is read, because
						// bytes go to a sibling ".temp" file.
						tempFile=this.path + ".temp";
						Util.log("create output stream");
						OutputStream output = new FileOutputStream(tempFile);
	
						byte data[] = new byte[1024*256];
						long total = 0;
						int count = 0;
						double lastTime=0;
						int cycle=0;
						try
						{
						while ((count = input.read(data)) != -1) 
						{
							double t=Util.clock()-t0;
							total += count;
		                 	// Progress is reported at most once per second since t0; for example,
		                 	// at t=3.4 with lastTime=2.5 a line is emitted and lastTime becomes
		                 	// 3.4.
		                 	if( t>lastTime+1 )
		                 	{
		                 		int MEG=1024*1024;
		                 		// For 50 MB read of a 200 MB file this is 25; it is only shown
		                 		// when the length is known.
		                 		int PERC=(int)(100*total/lengthOfFile);
		                 		long NMB=total/MEG;
		                 		long TMB=lengthOfFile/MEG;
		                 		String status;
		                 		if( lengthOfFile>0 )
		                 		{
		                 			status=outputFile+"\n"+PERC+"% ("+NMB+"MB of "+TMB+"MB)";
		                 		}
		                 		else
		                 		{
		                 			status=outputFile+"\n"+NMB+"MB";
		                 		}
		                 		if( t>1 )
		                 		{
		                 			// Thousands of bytes per second: 3,000,000 bytes after 2 s
		                 			// gives 1500.
		                 			int total_kbps=(int)(total*0.001/t);
		                 			status += " "+total_kbps+"kb/s";
		                 		}
								Util.log(status);
								Util.status(status);
								lastTime=t;
								cycle++;
								// Every tenth progress line repeats the cleanup, with false as the
								// first argument.
								if( cycle%10 ==0 )
								{
									// throw out some more
									Util.cleanupDownloads(false, 64*1000*1000);
								}
		                 	}
		                 	output.write(data, 0, count);
						}
						output.flush();
						}
						finally
						{
		                output.close();
		                input.close();
						}
		                
		                // An empty body removes the temp file and leaves any previous destination
		                // in place.
		                if( total<=0 )
		                {
		                	Util.log(outputFile+" 0 length, don't save");
		                	Util.removeFile(tempFile);
		                	ret=false;
		                }
		                else
		                {
			                // remove the old file before moving the temp file into place
			                Util.removeFile(this.path);
			                Util.renameFile(tempFile, this.path);
			                				                
			    			// The check runs after the rename, so on a mismatch neither the old
			    			// nor the new file remains, and the method returns false through the
			    			// catch.
			    			if( lengthOfFile>0 && total!=lengthOfFile )			
			    			{
				    			Util.log("file size does not match, delete and fail");
			    				Util.removeFile(path);
			    				throw new Exception("download size failed");
			    			}
			    							
							// everything ok in the world
							this.size=total;
							Util.log("JsDownloadTask: "+size+" bytes");
							Util.status(outputFile+" downloaded");
							ret=true;
		                }
					}
					else
					{
						Util.log(this.path+" already exists");
						Util.status(outputFile+" same size, keeping");
						ret=true;
					}
				}
			}
		}

	    catch (Exception e) 
	    {
	    	Util.log("JsDownloadTask exception");
	    	Util.log(e.getLocalizedMessage());
	    	Util.log(".");
	       	Util.status(outputFile+" download failed");
	       	ret=false;
	    }
		return ret;

	}
	@Override
	public void taskFinish()
	{
		Util.log("JsDownloadTask finished");
	}
}
