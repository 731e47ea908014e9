/*
 * Runs a static initializer whose integer division by zero throws, and prints a line when that
 * exception is caught.
 */
package com.caltelix.aviation.esb;

public class Test {
	static int result=0;
	static{
		try{
			divideByZero();
		}catch(Exception e){
			System.out.println("print runtimeException!!!!");
		}
	}
	public static void main(String[] args) {
		new Test();
	}
	
	public static void divideByZero(){
		result=1/0;
	}
}
