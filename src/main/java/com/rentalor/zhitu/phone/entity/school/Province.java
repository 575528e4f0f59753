/*
 * Groups the schools of one province under its name and code.
 */
package com.rentalor.zhitu.phone.entity.school;

import java.util.ArrayList;
import java.util.List;

public class Province {
	
	public String provinceName;
	public String provinceCode; 

	public List<School> schools = new ArrayList<School>();
}
