/*
 * Holds one teacher's type, name, head image URL and school, all as strings.
 */
package com.rentalor.zhitu.phone.entity.course;

public class Teacher {
    public String teacherType;
    public String teacherName;
    public String teacherHeadUrl;
    public String teacherSchool;
}
