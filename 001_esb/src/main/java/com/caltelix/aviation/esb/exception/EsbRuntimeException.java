/*
 * Unchecked exception whose message is the toString of the object given to the constructor.
 */
package com.caltelix.aviation.esb.exception;

/**
 * ESB运行时异常
 */
public class EsbRuntimeException extends RuntimeException
{
	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 构造函数
	 */
	public EsbRuntimeException(Object Obj)
	{
		super(Obj.toString());
	}
}
