package com.prinono.dentalstation.entity.constants;

/**
 * @Description Service常量类
 */
public class Service {

    // java 项目名
    public static final String JAVA = "lab-dental-station-java-server";
    // minio 项目名
    public static final String MINIO = "lab-dental-station-minio-server";
    // mongodb 项目名
    public static final String MONGODB = "lab-dental-station-mongo-server";

}
