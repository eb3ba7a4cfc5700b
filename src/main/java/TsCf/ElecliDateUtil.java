/*
 * Tracks a date window for the delegation search, from byear years before the given date up to
 * that date. The caller posts getPostData, shrinks the end with indietro while the window is too
 * wide, then calls resetdate to move on. isLast reports a one-day window and isCompleted a window
 * reaching the original end.
 */
package TsCf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ElecliDateUtil
{
    /**
     * sgc and egc bound the current window; savedegc keeps the original end for resetdate and
     * isCompleted.
     */
    private GregorianCalendar sgc;
    private GregorianCalendar egc;
    private GregorianCalendar savedegc;
    private String modo;
    /**
     * Set by indietro when the window shrinks to one day; cleared by resetdate.
     */
    private boolean Last=false;
    
    public ElecliDateUtil(GregorianCalendar gc,int byear,String modo)
    {
        this.egc=(GregorianCalendar) gc.clone();
        this.savedegc=(GregorianCalendar) gc.clone();
        this.sgc=(GregorianCalendar) gc.clone();
        // For example, 01/07/2011 with byear=2 gives a start of 01/07/2009.
        this.sgc.add(GregorianCalendar.YEAR,byear*-1);
        this.modo=modo;
    }
    public String getStartDate()
    {
        return (new SimpleDateFormat("yyyyMMdd").format(sgc.getTime()));
    }
    public String getEndDate()
    {
    	return (new SimpleDateFormat("yyyyMMdd").format(egc.getTime()));
    }
    public void resetdate()
    {
        // The next window starts the day after the one just read and runs again to the original
        // end.
        sgc=(GregorianCalendar) egc.clone();
        sgc.add(GregorianCalendar.DAY_OF_MONTH, 1);
        egc=(GregorianCalendar) savedegc.clone();
        Last=false;
    }
    /**
     * Moves the end back by the coarsest unit (year, month or day) in which it still exceeds the
     * start; if all three match, nothing changes.
     */
    public void indietro()
    {
        // indietro un anno
        if (egc.get(GregorianCalendar.YEAR)>sgc.get(GregorianCalendar.YEAR))
        {
            // 01/07/2011 - 01/01/2009
            if (egc.get(GregorianCalendar.YEAR)-sgc.get(GregorianCalendar.YEAR)>1)
            {
                // From 01/07/2011 with start 01/07/2009 the end becomes 01/07/2010.
                egc.add(GregorianCalendar.YEAR,-1);
            } 
            else
            // 31/12/2009 - 03/07/2009
            {
                egc.add(GregorianCalendar.YEAR,-1);
                egc.set(GregorianCalendar.MONTH,GregorianCalendar.DECEMBER);
                egc.set(GregorianCalendar.DAY_OF_MONTH,31);
            }
        }
        // indietro un mese
        else if (egc.get(GregorianCalendar.MONTH)>sgc.get(GregorianCalendar.MONTH))
        {
            // 01/07/2011 - 01/03/2011
            if (egc.get(GregorianCalendar.MONTH)-sgc.get(GregorianCalendar.MONTH)>1)
            {
                egc.add(GregorianCalendar.MONTH,-1);
            }

            // 31/08/2011 - 28/07/2011
            else
            {
                egc.add(GregorianCalendar.MONTH,-1); 
                egc.set(GregorianCalendar.DAY_OF_MONTH,egc.getActualMaximum(GregorianCalendar.DATE));
            }
        }
        // indietro un giorno
        else if(egc.get(GregorianCalendar.DAY_OF_MONTH)>sgc.get(GregorianCalendar.DAY_OF_MONTH))  egc.add(GregorianCalendar.DAY_OF_MONTH, -1);
        // compareTo compares full timestamps; both calendars come from clones of one date, so
        // their time of day matches.
        if (egc.compareTo(sgc)==0) Last=true;
    }

	
    public List<NameValuePair> getPostData()
    {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("servizio","CASS"));
        nvps.add(new BasicNameValuePair("tipoServizio","99999"));
        nvps.add(new BasicNameValuePair("tipologia", modo));
        nvps.add(new BasicNameValuePair("ricerca", "ricercadt"));
        nvps.add(new BasicNameValuePair("codFisc", ""));
        // The form takes dd/MM/yyyy, while the getters return yyyyMMdd.
        nvps.add(new BasicNameValuePair("dataInizio", new SimpleDateFormat("dd/MM/yyyy").format(sgc.getTime())));
        nvps.add(new BasicNameValuePair("dataFine", new SimpleDateFormat("dd/MM/yyyy").format(egc.getTime())));
        nvps.add(new BasicNameValuePair("ordinamento", "CF"));
  	  
        return nvps;
    }

    public boolean isLast()
    {
        return Last;
    }

    public boolean isCompleted()
    {
        // True when the current window ends at the original end date, so no later window remains.
        return savedegc.compareTo(egc)==0;    
    }
}
