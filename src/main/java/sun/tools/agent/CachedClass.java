/*
 * Wraps a loaded Class with lazily built caches of method and field wrappers keyed by native ID. A
 * static cache maps each Class to its single CachedClass. Method IDs are fetched natively on every
 * getMethods call, but each ID resolves through the per-class cache, so repeated calls give the
 * same CachedMethod objects. Line queries are answered from the methods' line tables. freeAllBut
 * rebuilds the class cache from a given set and clears the event handler's cache.
 */
package sun.tools.agent;

import java.util.Hashtable;

class CachedClass{             
    final Class	realClass;
    private Hashtable	methodCache;
    private Hashtable	fieldCache;
    
    /**
     * Created on first use by classCache().
     */
    private static Hashtable classCache;

    private static native String getSourceFileName(Class realClass)  throws AbsentInformationException;

    private static native long[] getMethodIDs(Class realClass) throws AbsentInformationException;

    private static native long[] getFieldIDs(Class realClass) throws AbsentInformationException;

    private CachedClass(Class realClass){
	this.realClass = realClass;
	this.methodCache = null;
	this.fieldCache = null;
    }

    Class getRealClass() {
	return realClass;
    }

    private Hashtable methodCache(){
	if (methodCache == null) {
	    methodCache = new Hashtable();
	}
	return methodCache;
    }

    CachedMethod findMethod(long methodID) {
	// Keys are Long boxes of the ID; Long equality compares values, so a new box finds an existing
	// entry.
	return (CachedMethod)methodCache().get(new Long(methodID));
    }

    void cacheMethod(long methodID, CachedMethod method) {
	methodCache().put(new Long(methodID), method);
    }


    private Hashtable fieldCache(){
	if (fieldCache == null) {
	    fieldCache = new Hashtable();
	}
	return fieldCache;
    }

    CachedField findField(long fieldID) {
	return (CachedField)fieldCache().get(new Long(fieldID));
    }

    void cacheField(long fieldID, CachedField field) {
	fieldCache().put(new Long(fieldID), field);
    }

    private static Hashtable classCache(){
	if (classCache == null) {
	    classCache = new Hashtable();
	}
	return classCache;
    }

    String getName(){
	return realClass.getName();
    }

    String getSourceFileName() throws AbsentInformationException{
	return getSourceFileName(realClass);
    }

    Location lineToLocation(int line) throws AbsentInformationException{
	CachedMethod[] cmeths = getMethods();
	Location loc = null;
	// The first method whose line table contains the line wins; null if none does.
	for (int i = 0; i < cmeths.length && loc == null; i++) {
	    loc = cmeths[i].lineToLocation(line);
	}
	return loc;
    }

    /*
     * Return a sorted array of unique ints which
     * are the line numbers of all lines known to be associated
     * with the class. 
     */
    int[] getLinenumbers() throws AbsentInformationException {
	CachedMethod[] cmeths = getMethods();
	int len = 0;
	for(int m=0; m<cmeths.length; m++) {
	    len += cmeths[m].getLinenumberCount();
	}
	int[] temp = new int[len];
	// An empty result returns here, before temp[0] is read below.
	if (len == 0) {
	    return temp;
	}
	int j = 0;
	for(int m=0; m<cmeths.length; m++) {
	    int[] lines = cmeths[m].getLinenumbers();
	    System.arraycopy(lines, 0, temp, j, lines.length);
	    j += lines.length;
	}
	// Sorting brings equal line numbers next to each other, so the duplicate scan only needs to
	// compare neighbours.
	Arrays.sort(temp);
	/*
	 * Remove duplicates.
	 */
	int prev = temp[0];
	for (int i = 1; i < len; i++) {
	    // On the first duplicate, the rest is compacted in place; for example, [3,3,5,5,7] becomes
	    // [3,5,7] with k ending at 3. Without duplicates, temp itself is returned.
	    if (prev == temp[i]) {
		// keep entries 0..i-1, write the next unique value at i
		int k = i;
		i++; // skip the duplicate at i
		
		while (i < len) {
		    if (prev != temp[i]) {
			prev = temp[i];
			temp[k++] = prev;
		    }
		    i++;
		}
		int[] result = new int[k];
		System.arraycopy(temp, 0, result, 0, k);
		return result;
	    }
	    prev = temp[i];
	}
	return temp;
    }


    CachedMethod[] getMethods() throws AbsentInformationException {
	// Method IDs are fetched natively on each call; only the wrappers are cached.
	long methIDs[] = getMethodIDs(realClass);
	CachedMethod methods[] = new CachedMethod[methIDs.length];
	for (int i=0;i<methods.length;i++){
	    methods[i] = getMethod(methIDs[i]);
	}
	return methods;
    }

    CachedField[] getFields() throws AbsentInformationException {
	long fieldIDs[] = getFieldIDs(realClass);
	CachedField fields[] = new CachedField[fieldIDs.length];
	for (int i=0;i<fields.length;i++){
	    fields[i] = getField(fieldIDs[i]);
	}
	return fields;
    }

    CachedClass getSuperclass(){
	Class superClass = realClass.getSuperclass();
	// Class.getSuperclass gives null for Object, interfaces and primitive types, so this returns
	// null for them.
	if (superClass == null){
	    return null;
	}
	else{
	    return getCachedClass(superClass);
	}
    }
	

    static CachedClass getCachedClass(String className) throws ClassNotFoundException {
	// Class.forName loads the class and throws ClassNotFoundException when no class has that name.
	return getCachedClass(Class.forName(className));
    }

    static CachedClass getCachedClass(Class realClass){
	CachedClass cachedClass = (CachedClass)classCache().get(realClass);

	// Ensures one CachedClass per Class object, so its method and field caches are shared by all
	// callers.
	if (cachedClass == null) {
	    // cache the new class and return it
	    cachedClass = new CachedClass(realClass);
	    classCache.put(realClass, cachedClass);
	}
 
	return cachedClass;
    }

    static CachedClass findCachedClass(Class realClass){
	// Unlike getCachedClass, this never creates an entry; it returns null when the class is not
	// cached.
	return (CachedClass)classCache().get(realClass);
    }

    static void freeAllBut(Set mayStillBeLoaded){

	// Every class not in the set loses its wrapper and caches; a later getCachedClass for it
	// builds a fresh one.
	classCache.clear();
	Handler.the_event.clearCache();

	for(Iterator iter = mayStillBeLoaded.iterator(); iter.hasNext();){
	    // The set must hold CachedClass objects; re-adding them keeps their existing method and
	    // field caches.
	    CachedClass cachedClass = (CachedClass)iter.next();
	    classCache.put(cachedClass.getRealClass(), cachedClass);
	}
    }

    CachedMethod getMethod(long methodID){
	return CachedMethod.getMethod(this,   methodID);
    }

    CachedMethod getMethod(String methodName, String signature){
	return CachedMethod.getMethod(this,   methodName, signature);
    }

    CachedField getField(String fieldName, String typeSignature){
	return CachedField.getField(this,   fieldName, typeSignature);
    }

    CachedField getField(long fieldID){
	return CachedField.getField(this,   fieldID);
    }

    public String toString(){
	return getName();
    }
}
