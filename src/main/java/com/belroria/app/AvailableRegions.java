/*
 * Parses a comma-separated region list from a file stream into the public regions list, with one
 * RegionData per line. Fixed fields give the country, the name, a lat/lon box and a size, and
 * name/size pairs of files follow. Any exception is logged and ends parsing, which leaves the
 * regions already added in place.
 */
package com.belroria.app;

import com.belroria.utils.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

public class AvailableRegions implements Serializable
{
    private static final String TAG = "AvailableRegions";

	private static final long serialVersionUID = 1L;

	public ArrayList<RegionData> regions = new ArrayList<RegionData>();
    
    public void initData(FileInputStream fis)
    {
    	Logger.log("Called initData()", TAG);
    	try  
    	{
    		DataInputStream in = new DataInputStream(fis);
    		BufferedReader br = new BufferedReader(new InputStreamReader(in));
  
    		String line;
    		line = br.readLine();
    		while (line != null)
    		{
    			String[] args = line.split(",");
    			RegionData r = new RegionData();
    			r.country = args[0];
    			r.name = args[1];
    			r.from_lat = Double.parseDouble(args[2]);
    			r.from_lon = Double.parseDouble(args[3]);
    			r.to_lat = Double.parseDouble(args[4]);
    			r.to_lon = Double.parseDouble(args[5]);
    			r.size = Integer.parseInt(args[6]);
    			// File pairs begin at index 8, so field 7 is never read. With 12 fields there are
    			// (12-8)/2 = 2 files: args[8]/args[9] and args[10]/args[11].
    			r.filenames = new String[(args.length-8)/2];
    			r.filesizes = new int[(args.length-8)/2];
    			r.total_bytes = 0;
    			// available_bytes always starts at zero here. Only total_bytes is summed from the
    			// file sizes.
    			r.available_bytes = 0;
    			for (int i=0; i<args.length-8; i+= 2)
    			{
    				r.filenames[i/2] = args[i+8];
    				r.filesizes[i/2] = Integer.parseInt(args[i+9]);
    				r.total_bytes += r.filesizes[i/2];
    			}
    			regions.add(r);
    			line = br.readLine();
    		}
    		br.close();
    	} 
    	catch (Exception e)
    	{
    		// The stack trace is captured as text so Logger can record it, and it is also printed
    		// to the standard error stream.
    		StringWriter errors = new StringWriter();
    		e.printStackTrace(new PrintWriter(errors));
    		Logger.log(errors.toString(), TAG);
    		
    		e.printStackTrace();
    	}    	
    }
}
