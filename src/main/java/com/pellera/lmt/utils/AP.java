/*
 * Plain holder for one WiFi node's x, y, z coordinates plus the reference power, reference
 * distance and n given to its constructor.
 */
package com.pellera.lmt.utils;

/**
 * WiFi 节点类
 */
class AP {
	// 普通成员变量
	double x;
	double y;
	double z;
	double referencePower;
	double referenceDistance;
	double n;
	
	public AP(double x, double y, double z, double plv0, double d0, double n) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.referencePower = plv0;
		this.referenceDistance = d0;
		this.n = n;
	}

}
