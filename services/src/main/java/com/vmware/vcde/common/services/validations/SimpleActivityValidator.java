package com.vmware.vcde.common.services.validations;

/**
 * SimpleActivityValidator can be implemented by @SimpleActivity classes in
 * order to provide validation for the given activity during the before activity
 * hook.
 * Raising {@link RejectedActivityExecutionException} within the validate()
 * method will cause the activity to not be executed.
 */
public interface SimpleActivityValidator {

	/**
	 * Method should implement the validation logic for the @SimpleActivity
	 * @throws RejectedActivityExecutionException Exception raised to reject the Simple Activity execution
	 */
	public void validate();

}
