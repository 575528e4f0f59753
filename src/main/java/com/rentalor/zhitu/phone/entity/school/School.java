/*
 * Plain data holder for one school, filled by ParseHelper.parseSchools from a JSON object's org
 * fields, with public fields plus matching getters and setters.
 */
package com.rentalor.zhitu.phone.entity.school;

public class School {

	public String schoolId;
	public String schoolName;
	public String elName;
	public String shortName;
	public String apiUrl;
	public String logoUrl;

	/**
	 * The empty constructor lets a caller create a bare School and fill it through the setters, as
	 * parseSchools does.
	 */
	public School() {

	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getElName() {
		return elName;
	}

	public void setElName(String elName) {
		this.elName = elName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

}
