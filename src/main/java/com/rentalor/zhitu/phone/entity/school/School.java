package com.rentalor.zhitu.phone.entity.school;

/**
 * Holds one school; ParseHelper fills it from orgId, orgName, englishName, shortName, apiUrl and
 * logoUrl.
 */
public class School {

	public String schoolId;
	public String schoolName;
	public String elName;
	public String shorName;
	public String aipUrl;
	public String LogoUrl;

	/**
	 * Fields are left null until set; parseSchools sets each to "" when its key is absent.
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

	public String getShorName() {
		return shorName;
	}

	public void setShorName(String shorName) {
		this.shorName = shorName;
	}

	public String getAipUrl() {
		return aipUrl;
	}

	public void setAipUrl(String aipUrl) {
		this.aipUrl = aipUrl;
	}

	public String getLogoUrl() {
		return LogoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		LogoUrl = logoUrl;
	}

}
