/*
 * Caches one field's name and signature, as the JVM reports them, under its field ID in the owning
 * CachedClass. A lookup by ID checks that cache first and only calls the natives on a miss. A
 * lookup by name and signature first resolves the ID, trying instance fields and then static ones,
 * and then takes the ID path, so both routes yield the same instance.
 */
package sun.tools.agent;

/**
 * One instance per field ID is held in its CachedClass.
 */
class CachedField {
    final long fieldID;
    final CachedClass cachedClass;
    final String name;
    final String signature;

    protected static native String getFieldName(Class realClass, long fieldID);

    protected static native String getFieldSignature(Class realClass, long fieldID);

    protected static native long getFieldID(Class realClass, String fieldName, String signature);

    protected static native long getStaticFieldID(Class realClass, String fieldName, String signature);

    /**
     * Private, so new instances come only from getField after a cache miss.
     */
    private CachedField(CachedClass cachedClass, long fieldID, String name, String signature){
	this.fieldID = fieldID;
	this.cachedClass = cachedClass;
	this.name = name;
	this.signature = signature;
    }

    static CachedField getField(CachedClass cachedClass, long fieldID){
	CachedField cachedField = cachedClass.findField(fieldID);
	if (cachedField == null) {
	    String fieldName = getFieldName(cachedClass.getRealClass(), fieldID);
	    String signature = getFieldSignature(cachedClass.getRealClass(), fieldID);
	    cachedField = new CachedField(cachedClass, fieldID, fieldName, signature);
	    cachedClass.cacheField(fieldID, cachedField);
	}
	return cachedField;
    }

    static CachedField getField(CachedClass cachedClass, String fieldName, String signature){
	long fieldID;
	try{
	    fieldID = getFieldID(cachedClass.getRealClass(), fieldName, signature);
	}
	catch(NoSuchFieldError e){
	    // No instance field matches this name and signature, so a static one is tried.
	    fieldID = getStaticFieldID(cachedClass.getRealClass(), fieldName, signature);
	}
	return getField(cachedClass, fieldID);
    }
}
