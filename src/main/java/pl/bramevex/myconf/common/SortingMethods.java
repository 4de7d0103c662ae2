/*
 * Sorts agenda lists in place with Collections.sort, either by start time or by subject, through
 * two private comparators. The sort is stable, so entries with equal keys keep their previous
 * relative order.
 */
package pl.bramevex.myconf.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.bramevex.myconf.data.TEMPAgendaListElem;

public class SortingMethods
{
	public static void agendaStartTime(ArrayList<TEMPAgendaListElem> agenda)
	{
		Collections.sort(agenda, new compAgendaGodz());
	}
	
	public static void agendaSubject(ArrayList<TEMPAgendaListElem> agenda)
	{
		Collections.sort(agenda, new compAgendaTemat());
	}
	
	private static class compAgendaTemat implements Comparator<TEMPAgendaListElem>
	{
         @Override
         public int compare(TEMPAgendaListElem object1, TEMPAgendaListElem object2)
         {
        	String thisVal = object1.subject;
 	        String anotherVal = object2.subject;

 	        // Case is ignored, so "abc" and "ABC" compare equal and keep their existing order.
 	        return thisVal.compareToIgnoreCase(anotherVal);
         }
    }
	
	private static class compAgendaGodz implements Comparator<TEMPAgendaListElem>
	{
         @Override
         public int compare(TEMPAgendaListElem object1, TEMPAgendaListElem object2)
         {
        	 long thisVal = object1.godzEpoch;
        	 long anotherVal = object2.godzEpoch;
        	 
        	 // Compares the values explicitly instead of subtracting them, so a large difference
        	 // between epoch values cannot overflow the int result.
        	 return thisVal>anotherVal?1:(thisVal<anotherVal?-1:0);
         }
    }
}
