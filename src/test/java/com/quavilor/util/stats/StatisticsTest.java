/*
 * Publishes one statistics message of each kind, flushes them, and reads the saved rows back as
 * text to check them. It then publishes the same set again with one slower search time, to show
 * that counts add up while each peak keeps its highest value. A last check switches search
 * tracking on and saves a tracked keyword search.
 */
package com.quavilor.util.stats;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

import com.quavilor.StandIn;

public class StatisticsTest
{
	/**
	 * Joins each row's columns with commas and ends each row with ';', so two rows read
	 * "a,b;c,d;", and an SQL NULL shows as the text "null".
	 */
	private static String row( String sql ) throws Exception
	{
		try( Connection c = ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection();
			ResultSet rs = c.createStatement().executeQuery( sql ) )
		{
			StringBuilder out = new StringBuilder();
			while( rs.next() )
			{
				for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
					out.append( i > 1 ? "," : "" ).append( rs.getString( i ) );
				out.append( ';' );
			}
			return out.toString();
		}
	}

	private static void publishAll()
	{
		StatisticsPublisher.sendMessage( "keywordSearch", 7, "grp", "cats", 1 );
		StatisticsPublisher.sendMessage( "complexSearch", 7, "grp" );
		StatisticsPublisher.sendMessage( "broadcastSearch", 7, "grp" );
		StatisticsPublisher.sendMessage( "patronAccess", 7, "grp" );
		StatisticsPublisher.sendMessage( "renewal", 7, "grp", 2 );
		StatisticsPublisher.sendMessage( "aspect", 7, "grp", 4 );
		StatisticsPublisher.sendMessage( "bTypeAccess", 7, "grp", "book" );
		StatisticsPublisher.sendMessage( "load", 30 );
		StatisticsPublisher.sendMessage( "searchResponseTime", 120 );
	}

	@Test
	public void countsAndPeaksAreSavedAndAddedTo() throws Exception
	{
		// The statements empty every table the test reads and leave a single STAT_CONTROL row, so
		// the first counts start from zero.
		StandIn.admin( "delete from STAT_CONTROL", "insert into STAT_CONTROL values (60, 1, 1)",
			"delete from STAT_SESSION", "delete from STAT_SYSTEM", "delete from STAT_ASPECT",
			"delete from STAT_BTYPE", "delete from STAT_SEARCH_TRACK" );
		publishAll();
		StatisticsPublisher.flush();
		String session = "select SOURCE_NUM, SEARCH_GROUP, KEYWORD_SEARCH_COUNT, COMPLEX_SEARCH_COUNT, "
			+ "BROADCAST_SEARCH_COUNT, PE_ACCESS_COUNT, RENEWAL_COUNT from STAT_SESSION";
		// The last column is 2 because the renewal message carries a count of 2, while the other
		// searches and accesses add 1 each.
		assertEquals( "7,grp,1,1,1,1,2;", row( session ) );
		assertEquals( "4,7,grp,1;", row( "select ASPECT_NUM, SOURCE_NUM, SEARCH_GROUP, USE_COUNT from STAT_ASPECT" ) );
		assertEquals( "book,7,grp,1;", row( "select BTYPE_XCODE, SOURCE_NUM, SEARCH_GROUP, PE_ACCESS_COUNT from STAT_BTYPE" ) );
		assertEquals( "30,120;", row( "select peak_load_count, peak_search_response_time from STAT_SYSTEM" ) );

		publishAll();
		StatisticsPublisher.sendMessage( "searchResponseTime", 500 );
		StatisticsPublisher.flush();
		// Each count is now double its first value; renewals add 2 more and reach 4.
		assertEquals( "7,grp,2,2,2,2,4;", row( session ) );
		assertEquals( "4,7,grp,2;", row( "select ASPECT_NUM, SOURCE_NUM, SEARCH_GROUP, USE_COUNT from STAT_ASPECT" ) );
		assertEquals( "book,7,grp,2;", row( "select BTYPE_XCODE, SOURCE_NUM, SEARCH_GROUP, PE_ACCESS_COUNT from STAT_BTYPE" ) );
		// The response-time peak rises from 120 to 500 because 500 is higher, while the load peak
		// stays 30 because no load above 30 was sent.
		assertEquals( "30,500;", row( "select peak_load_count, peak_search_response_time from STAT_SYSTEM" ) );

		// the search-tracking timer's check, which switches tracking on from STAT_CONTROL
		IPACStatistics stats = new IPACStatistics( "ipac_admin" );
		stats.checkSearchTrackingOnOff();
		stats.incrementKeywordSearchCount( 7, "grp", "cats", 3 );
		stats.save();
		// The hit count of 3 is the one passed to incrementKeywordSearchCount, so tracking was on
		// when save ran.
		assertEquals( "7,grp,cats,3;", row( "select SOURCE_NUM, SEARCH_GROUP, SEARCH_STRING, HIT_COUNT from STAT_SEARCH_TRACK" ) );
	}
}
