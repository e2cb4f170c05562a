/*
 * Converts report period codes into first days, shifted periods, the previous year's last period,
 * month ends and display labels. The kind of a code is told by its length and trailing digits:
 * yyyy is a year, yyyyS a season 1-4, yyyyH a half year 5-6, yyyyMMT a ten-day period 1-3,
 * yyyyMM00 a month and yyyyMMdd a day. Several public methods first find a code's kind with
 * getDateForindex and turn it into a yyyyMMdd first day through DATE_FIRST_DAY_MAP. They then do
 * Calendar arithmetic with the shared static formatter and encode the result again. Static tables
 * are filled once in the static block, and per-instance hash maps cache results by string keys for
 * the life of the instance.
 */
package com.ec.report.core.engine.fun;

import com.ec.core.util.FastDateFormat;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances hold only caches, and every conversion relies on the static tables, so each cached
 * method's map grows with every distinct input.
 */
public class ReportDateBuilder {

	/**
	 * Kind codes, used as keys of the Byte-keyed tables; getDateForindex returns one of them and
	 * getDate takes one as its step unit.
	 */
	public static final byte DAY = 0;
	public static final byte TENDAYS = 1;
	public static final byte MONTH = 2;
	public static final byte SEASON = 3;
	public static final byte HALFYEAR = 4;
	public static final byte YEAR = 5;
	
	/**
	 * Step functions per kind: each takes a yyyyMMdd date and a signed count and returns the code
	 * of the period that many units away, in that kind's encoding.
	 */
	private static Map<Byte, DateBuilder> DATE_BUILDER_MAP = new HashMap<Byte, ReportDateBuilder.DateBuilder>();

	/**
	 * Maps a month 01-12, the 00 that a padded year code yields, a season digit 1-4 or a half-year
	 * digit (5 for January-June, 6 for July-December) to the Calendar month whose last day ends
	 * that period.
	 */
	private static Map<String, Integer> DATE_FOR_LAST_MONTH_MAP;
	/**
	 * Per kind, gives the last period of the previous year, e.g. 20093 gives 20084.
	 */
	private static Map<Byte, DateBuilder> DATE_FAST_MAP;
	private static Map<Byte, Dateformat> DATE_FORMAT_MAP;
	/**
	 * Keys 01-03 are ten-day indexes with a leading 0 and give day 01, 11 or 21; keys 1-6 are
	 * season or half-year digits and give the MMdd on which the period starts.
	 */
	private static Map<String, String> DATE_FIRST_DAY_C_MAP;
	/**
	 * Per kind, turns a code into its first day as yyyyMMdd, the form that every Calendar-based
	 * method parses.
	 */
	private static Map<Byte, Dateformat> DATE_FIRST_DAY_MAP;
	
	/**
	 * Caches getDate results under keys of the form date_num_type.
	 */
	private Map<String,String> reportDateMap = new HashMap<String, String>();
	private Map<String,Byte> reportDateIndexMap = new HashMap<String, Byte>();
	/**
	 * Holds results of getFastDate, add_month, lastDay and dateformat(d,f); each method prefixes
	 * its keys with its own tag.
	 */
	private Map<String,Object> tempMap = new HashMap<String, Object>();
	
	
	static{
		
		DATE_BUILDER_MAP.put(DAY, new DateBuilder() {

			public String doBuild(String date, int num) throws Exception {
				return dayBuilder(date,num);
			}
		});
		
		DATE_BUILDER_MAP.put(TENDAYS, new DateBuilder() {
			
			public String doBuild(String date, int num) throws Exception {
				return tendaysBuilder(date,num);
			}
		});
		
		DATE_BUILDER_MAP.put(MONTH, new DateBuilder() {
			
			public String doBuild(String date, int num) throws Exception {
				return monthBuilder(date,num);
			}
		});
		
		DATE_BUILDER_MAP.put(SEASON, new DateBuilder() {
			
			public String doBuild(String date, int num) throws Exception {
				return seasonBuilder(date,num);
			}
		});
		
		DATE_BUILDER_MAP.put(HALFYEAR, new DateBuilder() {
			
			public String doBuild(String date, int num) throws Exception {
				return halfyearBuilder(date,num);
			}
		});
		
		DATE_BUILDER_MAP.put(YEAR, new DateBuilder() {
			
			public String doBuild(String date, int num) throws Exception {
				return yearBuilder(date,num);
			}
		});
		
		
		DATE_FOR_LAST_MONTH_MAP = new HashMap<String, Integer>();
		DATE_FOR_LAST_MONTH_MAP.put("01", Calendar.JANUARY);
		DATE_FOR_LAST_MONTH_MAP.put("02", Calendar.FEBRUARY);
		DATE_FOR_LAST_MONTH_MAP.put("03", Calendar.MARCH);
		DATE_FOR_LAST_MONTH_MAP.put("04", Calendar.APRIL);
		DATE_FOR_LAST_MONTH_MAP.put("05", Calendar.MAY);
		DATE_FOR_LAST_MONTH_MAP.put("06", Calendar.JUNE);
		DATE_FOR_LAST_MONTH_MAP.put("07", Calendar.JULY);
		DATE_FOR_LAST_MONTH_MAP.put("08", Calendar.AUGUST);
		DATE_FOR_LAST_MONTH_MAP.put("09", Calendar.SEPTEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("10", Calendar.OCTOBER);
		DATE_FOR_LAST_MONTH_MAP.put("11", Calendar.NOVEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("12", Calendar.DECEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("00", Calendar.DECEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("1", Calendar.MARCH);
		DATE_FOR_LAST_MONTH_MAP.put("2", Calendar.JUNE);
		DATE_FOR_LAST_MONTH_MAP.put("3", Calendar.SEPTEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("4", Calendar.DECEMBER);
		DATE_FOR_LAST_MONTH_MAP.put("5", Calendar.JUNE);
		DATE_FOR_LAST_MONTH_MAP.put("6", Calendar.DECEMBER);
		
		DATE_FAST_MAP = new HashMap<Byte, DateBuilder>();
		
		DATE_FAST_MAP.put(DAY, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				// Only the first four characters are read, so any kind works; the year before is
				// followed by the last period of the kind, here 1231.
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				return y.toString() + "1231";
			}
		});
		
		DATE_FAST_MAP.put(TENDAYS, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				return y.toString() + "123";
			}
		});
		
		DATE_FAST_MAP.put(MONTH, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				return y.toString() + "1200";
			}
		});
		
		DATE_FAST_MAP.put(SEASON, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				// 4 is the fourth season; the half-year entry below uses 6, the second half.
				return y.toString() + "4";
			}
		});
		
		DATE_FAST_MAP.put(HALFYEAR, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				return y.toString() + "6";
			}
		});
		
		DATE_FAST_MAP.put(YEAR, new DateBuilder() {
			public String doBuild(String date, int num) throws Exception {
				Integer y = Integer.valueOf(date.substring(0,4)) - 1;
				return y.toString();
			}
		});
		
		
		DATE_FORMAT_MAP = new HashMap<Byte, Dateformat>();
		
		DATE_FORMAT_MAP.put(DAY, new Dateformat() {
			public String format(String date) throws Exception {
				// 20090115 becomes 2009年01月15日, built from year, month and day.
				return date.substring(0,4) + "年" + date.substring(4,6)+"月"+date.substring(6,8)+"日";
			}
		});
		
		DATE_FORMAT_MAP.put(TENDAYS, new Dateformat() {
			public String format(String date) throws Exception {
				// 2009012 becomes 2009年01月2旬; the digit after the month is the ten-day index.
				return date.substring(0,4) + "年" + date.substring(4,6)+"月"+date.substring(6,7)+"旬";
			}
		});
		
		DATE_FORMAT_MAP.put(MONTH, new Dateformat() {
			public String format(String date) throws Exception {
				return date.substring(0,4) + "年" + date.substring(4,6)+"月";
			}
		});
		
		DATE_FORMAT_MAP.put(SEASON, new Dateformat() {
			public String format(String date) throws Exception {
				return date.substring(0,4) + "年" + date.substring(4,5)+"季";
			}
		});
		
		DATE_FORMAT_MAP.put(HALFYEAR, new Dateformat() {
			public String format(String date) throws Exception {
				
				String s = date.substring(4,5);
				// Digit 5 is the first half of the year (上半年); any other digit, normally 6, is the
				// second half (下半年).
				if(s.endsWith("5")){
					return date.substring(0,4) + "年上半年";
				}else{
					return date.substring(0,4) + "年下半年";
				}
			}
		});
		
		DATE_FORMAT_MAP.put(YEAR, new Dateformat() {
			public String format(String date) throws Exception {
				return date.substring(0,4) + "年";
			}
		});
		
		DATE_FIRST_DAY_C_MAP = new HashMap<String, String>();
		DATE_FIRST_DAY_C_MAP.put("01", "01");
		DATE_FIRST_DAY_C_MAP.put("02", "11");
		DATE_FIRST_DAY_C_MAP.put("03", "21");
		DATE_FIRST_DAY_C_MAP.put("1", "0101");
		DATE_FIRST_DAY_C_MAP.put("2", "0401");
		DATE_FIRST_DAY_C_MAP.put("3", "0701");
		DATE_FIRST_DAY_C_MAP.put("4", "1001");
		DATE_FIRST_DAY_C_MAP.put("5", "0101");
		DATE_FIRST_DAY_C_MAP.put("6", "0701");
		
		DATE_FIRST_DAY_MAP = new HashMap<Byte, Dateformat>();
		DATE_FIRST_DAY_MAP.put(DAY, new Dateformat() {
			public String format(String date) throws Exception {
				return date;
			}
		});
		
		DATE_FIRST_DAY_MAP.put(TENDAYS, new Dateformat() {
			public String format(String date) throws Exception {
				// 2009012 looks up 02 and gives 20090111.
				return date.substring(0,6) + DATE_FIRST_DAY_C_MAP.get("0" + date.substring(6));
			}
		});
		
		DATE_FIRST_DAY_MAP.put(MONTH, new Dateformat() {
			public String format(String date) throws Exception {
				return date.substring(0,6) + "01";
			}
		});
		
		DATE_FIRST_DAY_MAP.put(SEASON, new Dateformat() {
			public String format(String date) throws Exception {
				// 20093 gives 20090701; the half-year entry uses the same lookup, so 20096 also
				// gives 20090701.
				return date.substring(0,4) + DATE_FIRST_DAY_C_MAP.get(date.substring(4));
			}
		});
		
		DATE_FIRST_DAY_MAP.put(HALFYEAR, new Dateformat() {
			public String format(String date) throws Exception {
				return date.substring(0,4) + DATE_FIRST_DAY_C_MAP.get(date.substring(4));
			}
		});
		
		DATE_FIRST_DAY_MAP.put(YEAR, new Dateformat() {
			public String format(String date) throws Exception {
				// 2009 gives 20090101.
				return date +"0101";
			}
		});
		
		// Single yyyyMMdd formatter shared by all instances; a static initializer may assign it
		// even though it is declared at the end of the class.
		fastDateFormat = FastDateFormat.getInstance("yyyyMMdd");
		
	}
	
	
	/**
	 * Returns the kind that getDateForindex computes and records it in reportDateIndexMap;
	 * unrecognised codes throw a RuntimeException.
	 */
	public byte getReportDateIndex(String date)
	{
		if(reportDateMap.containsKey(date)){
			return (byte)(reportDateIndexMap.get(date));
		}else{
			byte b = getDateForindex(date);
			reportDateIndexMap.put(date, b);
			return b;
		}
		
	}
	
	/**
	 * 取指定时间的指定类型的时间
	 * @param date 报表时间（类似20080101）
	 * @param num 取后（>0） 前(<0)  数据
	 * @param type
	 * @return
	 */
	public  String getDate(String date , int num , byte type)  
	{
		
		// The key joins all three inputs, so 20093_-1_3 caches the season before 2009's third:
		// 20090701 minus 3 months is April, giving 20092.
		String key = date+"_"+num + "_"+type;
		if(!reportDateMap.containsKey(key)){
			String value;
			try{
				// 找到freq date 的第一天，在根据需要加减
				String d = ReportDateBuilder.getFirstDateByFreqDate(date);
				// type sets the step unit and output encoding apart from the input's kind, e.g.
				// 20093 with num 1 and MONTH steps from 20090701 to 20090800. A type outside 0-5
				// finds no builder, and the resulting exception is wrapped below.
				value = DATE_BUILDER_MAP.get(type).doBuild(d, num);
			}catch (Exception e) {
				// Nothing is cached when a builder fails.
				throw new RuntimeException(e);
			}
			reportDateMap.put(key, value);
			return value;
		}else{
			return reportDateMap.get(key);
		}

	}
	
	/**
	 * 通过日期得到上一年最后一期的日期
	 *20090115 => 20081231
	 *2009012  => 2008123
	 *20090300 => 20081200
	 *
	 * @param date
	 * @return
	 */
	public  String getFastDate(String date)
	{
		try {
			String key = "__Fastdate"+date;
			if(tempMap.containsKey(key)){
				return (String)tempMap.get(key);
			}else{
				// The kind comes from the code itself; these builders ignore num, so 0 is passed.
				String v = DATE_FAST_MAP.get(ReportDateBuilder.getDateForindex(date)).doBuild(date, 0);
				tempMap.put(key, v);
				return v;
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * 得到类型索引
	 * 
	 * @param date
	 * @return
	 */
	private static byte getDateForindex(String date)
	{
		//2009
		if(date.length() == 4){
			return YEAR;
		}//20095
		else if(date.length() == 5 && (Integer.valueOf(date.substring(date.length()-1)))>4){
			// Five characters: a trailing digit of 5 or more marks a half year.
			return HALFYEAR;
		}//20091
		else if(date.length() == 5 && (Integer.valueOf(date.substring(date.length()-1)))<5){
			// Trailing digits 0-4 are treated as seasons, but only 1-4 have first days in
			// DATE_FIRST_DAY_C_MAP.
			return SEASON;
		}
		// 20090100
		else if(date.length() == 8 && Integer.valueOf(date.substring(date.length()-2)) == 0){
			// Eight digits ending in 00 is a month; any other eight digits fall through to the day
			// case.
			return MONTH;
		// 2009012
		}else if(date.length() == 7){
			return TENDAYS;
		// 20090115
		}else if(date.length() == 8 && Integer.valueOf(date.substring(date.length()-2)) != 0){
			return DAY;
		}else{
			// Other lengths, such as 6, throw; the message says no matching date type was found.
			throw new RuntimeException("没有找到对应的日期类型");
		}

	}
	
	/**
	 * 返回指定日期类型的第一天
	 * @param date
	 * @return
	 */
	public static String getFirstDateByFreqDate(String date){
		
		// Works for every kind, e.g. 2009012 gives 20090111.
		byte type = getDateForindex(date);
		try{
			return DATE_FIRST_DAY_MAP.get(type).format(date);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * 201001/00  得到 201001/31
	 *
	 * @param date
	 * @return
	 */
	private static String getDateForLastMonthDay(String date)
	{
		// Padding turns a year code such as 2010 into 201000, whose month key 00 means December,
		// and keeps substring(4,6) within range.
		String datestr = date + "00";
		
		Calendar calendar = Calendar.getInstance();
		// The day is set to 1 before any month change, so the 31st cannot roll into the next
		// month; the February value is replaced below.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
		int year = Integer.valueOf(datestr.substring(0, 4));
		calendar.set(Calendar.YEAR, year);
		// Season and half-year codes use their digit as the key, so 20102 gives June and 20100630;
		// other kinds use the two digits after the year, so 20120200 gives 20120229.
		String key = date.length() == 5 ? date.substring(4) : datestr.substring(4,6);
		if(DATE_FOR_LAST_MONTH_MAP.containsKey(key)){
			calendar.set(Calendar.MONTH, DATE_FOR_LAST_MONTH_MAP.get(key));
			// getActualMaximum reads the month's length for the year already set, so leap years
			// count.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			return fastDateFormat.format(calendar.getTime());
		}else{
			// Keys missing from the table, such as month 13, throw; the message reports a bad data
			// date format.
			throw new RuntimeException("数据日期格式异常："+date);
		}
	}
	
	/**
	 * 每天的时间上加减
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String dayBuilder(String date , int num) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		calendar.add(Calendar.DATE, num);
		return fastDateFormat.format(calendar.getTime());
	}
	
	/**
	 * 每月时间上加减
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String monthBuilder(String date , int num) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		calendar.add(Calendar.MONTH, num);
		// The day is replaced by 00 to form a month code, e.g. 20090101 minus 1 gives 20081200.
		return fastDateFormat.format(calendar.getTime()).substring(0,6)+"00";
	}
	
	/**
	 * 每季时间上加减
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String seasonBuilder(String date , int num) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		calendar.add(Calendar.MONTH, num * 3);
		// Calendar months start at 0, so month / 3 + 1 is the season; 20090401 plus 1 season is
		// July (6), giving 20093.
		int month = calendar.get(Calendar.MONTH);
		System.out.println(month);
		return fastDateFormat.format(calendar.getTime()).substring(0,4)+(month / 3 + 1);
	}
	
	/**
	 * 每半年时间上加减（上半年为5，下半年为6）
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String halfyearBuilder(String date , int num) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		calendar.add(Calendar.MONTH, num * 6);
		int month = calendar.get(Calendar.MONTH);
		// month / 6 + 5 maps January-June to 5 and July-December to 6; 20090701 plus 1 is January
		// 2010, giving 20105.
		return fastDateFormat.format(calendar.getTime()).substring(0,4)+(month / 6 + 5);
	}
	
	/**
	 * 每年时间上加减
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String yearBuilder(String date , int num) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		calendar.add(Calendar.YEAR, num);
		// Only the year digits are kept, e.g. 20090101 minus 2 gives 2007.
		return fastDateFormat.format(calendar.getTime()).substring(0,4);
	}
	
	/**
	 * 通旬时间上加减
	 * @param date
	 * @param num
	 * @return
	 * @throws ParseException 
	 */
	private static String tendaysBuilder(String date , int num) throws ParseException
	{
		
		String daystr = date.substring(6,8);
		int day = Integer.parseInt(daystr);
		
		// dnum rounds day / 10 up (1-10 give 1, 11-20 give 2, 21-30 give 3, 31 gives 4); dx makes
		// it a zero-based slot 0-2 and folds 31 into the third.
		int dnum = (day/10) + ( (day%10) > 0 ? 1 : 0);
		int dx = dnum == 4 ? (dnum - 2) : (dnum - 1);
		
		// num splits into whole months and leftover slots; Java's remainder keeps num's sign, so
		// leftovers range from -2 to 2.
		int month = num / 3;
		
		int days = num % 3;

		days += dx;
		
		// After adding dx the slot lies in -2..4, so one borrow or carry brings it into 0..2; from
		// the 1st, num -1 gives slot 2 of the previous month.
		if(days < 0){
			days += 3;
			month -=1;
		}else if(days >= 3){
			days -=3;
			month +=1;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fastDateFormat.parse(date));
		// Calendar.add clamps the day to the target month's length, so the month never overshoots.
		calendar.add(Calendar.MONTH, month );
		
		String f = fastDateFormat.format(calendar.getTime());
		
		// The slot is written as 1-3 after yyyyMM, e.g. 2009021.
		return f.substring(0,6)+ (days+ 1);
		
	}
	
	/**
	 * 该时间增加月份日期
	 * @param d
	 * @param num
	 * @return
	 */
	public  String add_month(String d , int num)
	{
		String key = "__add_month_"+d+num;
		if(tempMap.containsKey(key)){
			return (String)tempMap.get(key);
		}else{
			// The code becomes its first day before adding, so 20093 plus 2 gives 20090901, a full
			// yyyyMMdd.
			String date = getFirstDateByFreqDate(d);
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(fastDateFormat.parse(date));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			calendar.add(Calendar.MONTH, num);
			String v = fastDateFormat.format(calendar.getTime()); 
			tempMap.put(key, v);
			return v;
		}
		
	}
	
	/**
	 * 得到该时间本月最后一天的日期
	 * @param d
	 * @return
	 */
	public  String lastDay(String d)
	{
		String key = "__last_day_"+d;
		if(tempMap.containsKey(key)){
			return (String)tempMap.get(key);
		}else{
			// Gives the last day of the month that ends the period, e.g. 2010 gives 20101231.
			String v = getDateForLastMonthDay(d);
			tempMap.put(key, v);
			return v;
		}
	}
	
	/**
	 * 按 format 范式展开  时间
	 * @param d
	 * @param f
	 * @return
	 */
	public String dateformat(String d,String f)
	{
		String key = "__format_"+d+"_"+f;
		if(tempMap.containsKey(key)){
			return (String)tempMap.get(key);
		}else{
			// f is a pattern for FastDateFormat.getInstance, applied to the period's first day.
			FastDateFormat format = FastDateFormat.getInstance(f);
			try {
				Date date = fastDateFormat.parse(getFirstDateByFreqDate(d));
				String value = format.format(date);
				tempMap.put(key, value);
				return value;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
		
	}
	
	/**
	 * Returns the display label for the code's kind, e.g. 20095 gives 2009年上半年; unlike the
	 * two-argument form, it does not cache.
	 */
	public String dateformat(String d)
	{
		byte b = getDateForindex(d);
		try{
			return DATE_FORMAT_MAP.get(b).format(d);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void main(String[] args) throws ParseException {
	}

	private static FastDateFormat fastDateFormat;
	
	/**
	 * Turns one code string into another, such as a label or a first day.
	 */
	private interface Dateformat{
		public String format(String date) throws Exception;
	}
	
	/**
	 * Steps a code by a signed count; the DATE_FAST_MAP implementations ignore num.
	 */
	private interface DateBuilder{
		public String doBuild(String date , int num) throws Exception;
	}
	
	
}
