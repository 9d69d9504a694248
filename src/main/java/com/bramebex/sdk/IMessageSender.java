/*
 * Integer codes for the data refresh states: start, failure, success and no data.
 */
package com.bramebex.sdk;

public class IMessageSender {
	
	public static final int DATA_REFRESH_START = 0;	//数据刷新开始
	
	public static final int DATA_REFRESH_FAIL = 1;	//数据刷新失败
	
	public static final int DATA_REFRESH_SUCCESS = 2;	//数据刷新成功
	
	public static final int DATA_REFRESH_NO_DATA = 3;	//数据刷新无数据
	
	
	

}
