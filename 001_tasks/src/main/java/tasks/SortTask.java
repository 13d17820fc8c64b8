/*
 * Reorders the items that pass the source filter by one property, as text or as numbers, ascending
 * or descending, then appends the items that fail the filter in their original order. run splits
 * the items into the two lists, sorts the matching list in place, and then joins them.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Properties;
import java.util.Vector;

public class SortTask extends Task
{
	public SortTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs,items,info,threads);
	}
	public Task go()
	{
		run();
		return null;
	}
	public void run()
	{
		Vector otherItems = new Vector();
		try
		{
			for(int x = 0; x < items.size(); x++)
			{
				Start.checkStatus(tracker,this);
				Properties item = (Properties)items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0))
				{
					newItems.addElement(item);
				}else
				{
					otherItems.addElement(item);
				}
				Start.checkStatus(tracker,this);
			}
			String key = prefs.getProperty("sort_variable", "name");
			// Exchange sort: position x is compared with every later position and swapped whenever
			// out of order, so after pass x it holds the smallest or largest remaining value.
			// Example ascending on 3,1,2: pass 0 swaps 3 and 1, giving 1,3,2; pass 1 swaps 3 and
			// 2, giving 1,2,3.
			for(int x = 0; x < newItems.size(); x++)
			{
				Properties item = (Properties)newItems.elementAt(x);
				lastItem = item;
				String s2 = "0";
				String s1 = "0";
				for(int xx = x; xx < newItems.size(); xx++)
				{
					Properties item2 = (Properties)newItems.elementAt(xx);
					lastItem = item2;
					s1 = item.getProperty(key,"").trim();
					s2 = item2.getProperty(key,"").trim();
					// A missing value counts as 0 in a numeric sort.
					if(!prefs.getProperty("sort_type","").equalsIgnoreCase("text")){
						if(s1.equals("")) s1 = "0";
						if(s2.equals("")) s2 = "0";
					}
					boolean swap = false;
					if(prefs.getProperty("sort_direction").equalsIgnoreCase("ascending"))
					{
						if( prefs.getProperty("sort_type","").equalsIgnoreCase("text") )
						{
							// Text order is String.compareTo, so "10" sorts before "9".
							if(s2.compareTo(s1)<0)
							{
								swap = true;
							}
						}else
						{
							// Values without a dot are compared as long and others as float; text
							// that is not a number throws and goes to the catch.
							if(s1.indexOf(".")<0 && s2.indexOf(".")<0)
							{	
								long i1 = Long.parseLong(s1);
								long i2 = Long.parseLong(s2);
								if(i2<i1)
									swap=true;
							}else
							{
								float i1 = Float.parseFloat(s1);
								float i2 = Float.parseFloat(s2);
								if(i2<i1)
									swap=true;
							}
						}
					}else
					{
						if( prefs.getProperty("sort_type","").equalsIgnoreCase("text") )
						{
							if(s2.compareTo(s1)>0)
							{
								swap = true;
							}
						}else
						{
							if(s1.indexOf(".")<0 && s2.indexOf(".")<0)
							{	
								long i1 = Long.parseLong(s1);
								long i2 = Long.parseLong(s2);
								if(i2>i1)
									swap=true;
							}else
							{
								float i1 = Float.parseFloat(s1);
								float i2 = Float.parseFloat(s2);
								if(i2>i1)
									swap=true;
							}
						}
					}
					if(swap==true)
					{
						newItems.setElementAt(item2,x);
						newItems.setElementAt(item,xx);
						item = item2;
					}

				}

			}
			
			newItems.addAll(otherItems);

			log(true,"true",this.lastItem);
		}
		catch(Exception e)
		{
			error = e;
			msg(e);
			log(false,e.toString(),null);
			if(newItems.indexOf(lastItem)<0)
			{
				newItems.addElement(lastItem);
			}
			// The items outside the filter are passed on too.
			newItems.addAll(otherItems);
		}
	}
}
