/*
 * Paging request whose page size and current page are carried as strings.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZDoctorInboxRequest extends SZRequest {

	public String pageSize;
	public String currentPage;
}
