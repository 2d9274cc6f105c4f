/*
 * Email check whose one method accepts every input by returning true.
 */
package com.calvetro.piplinestools.model;

public class Validation {
	
	public static boolean emailValidation(String correo){
		return true;
	}

}
