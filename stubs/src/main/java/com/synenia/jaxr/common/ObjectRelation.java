/* Part of the stand-in registry server (stubs/): one relation declared by a service type. */
package com.synenia.jaxr.common;

/**
 * Objects of type targetObjectType are reached from objects of type sourceObjectType through
 * associations of type associationType. Object types are object-type concept VALUES ("Operation"),
 * the association type is the association-type concept's KEY id.
 */
public class ObjectRelation {
	private final String sourceObjectType;
	private final String associationType;
	private final String targetObjectType;

	public ObjectRelation(String sourceObjectType, String associationType, String targetObjectType) {
		this.sourceObjectType = sourceObjectType;
		this.associationType = associationType;
		this.targetObjectType = targetObjectType;
	}

	public String getSourceObjectType() {
		return sourceObjectType;
	}

	public String getAssociationType() {
		return associationType;
	}

	public String getTargetObjectType() {
		return targetObjectType;
	}
}
