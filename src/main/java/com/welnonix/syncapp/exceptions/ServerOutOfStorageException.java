package com.welnonix.syncapp.exceptions;

/**
*if trying to send a item and the server does not have enough room
*<br>
*<b>Custom Exception.</b>
*/
public class ServerOutOfStorageException extends Exception {
	/**
	 * Serialization version for this exception; keep it fixed so serialized instances stay
	 * compatible across builds, and change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 998477153932715580L;

	/**
	 * Exception constructor calling super to calls exception
	 */
	public ServerOutOfStorageException(){super();}
	
	/**
	 * Stores non-default message for this ServerOutOfStorageException.
	 * @param message the message to store
	 */
	public ServerOutOfStorageException(String message){super(message);}
	
	/**
	 * Stores non-default throwable for this ServerOutOfStorageException.
	 * @param throwable the throwable to store
	 */
	public ServerOutOfStorageException(Throwable throwable){super(throwable);}
	
	/**
	 * Stores non-default message and throwable for this ServerOutOfStorageException.
	 * @param message the message to store
	 * @param throwable the throwable to store
	 */
	public ServerOutOfStorageException(String message, Throwable throwable){super(message,throwable);}
}
