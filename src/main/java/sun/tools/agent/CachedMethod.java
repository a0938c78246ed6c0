/*
 * Wraps one method of a cached class by its native ID, fetching code bytes, the line table and the
 * variable table natively on first use and keeping them. Instances come from getMethod, which
 * checks the owning CachedClass's cache first, so each ID in a class maps to one object. The line
 * table maps source lines to bytecode ranges and back. The variable table gives local visibility,
 * and getArgumentCount treats its leading entries as the arguments, caching the count.
 */
package sun.tools.agent;

class CachedMethod {
    final long methodID;
    final CachedClass cachedClass;
    final String name;
    final String signature;

    private byte[] codeBytes;
    /**
     * Filled together with lineArray by fetchLineTable.
     */
    private int endBCI;
    private LineEntry[] lineArray;
    private List variableTable;

    /**
     * -1 means the count has not been computed yet.
     */
    private int argumentCount = -1;

    protected static native String getMethodName(Class realClass, long methodID);

    protected static native String getMethodSignature(Class realClass, long methodID);

    protected static native long getMethodID(Class realClass, String methodName, String signature);

    protected static native long getStaticMethodID(Class realClass, String methodName, String signature);

    protected static native byte[] getCode(Class realClass, long methodID);
    
    protected static native LineEntry[] getLineTable(Class realClass, long methodID) throws AbsentInformationException;

    protected static native long getEndLocation(Class realClass, long methodID);
    
    protected static native VariableEntry[] getVariableTable(Class realClass, long methodID) throws AbsentInformationException;

    protected static native Class getDeclaringClass(Class realClass, long methodID);

    protected static native int getModifiers(Class realClass, long methodID)  throws AbsentInformationException;

    protected static native int getArgumentsSize(Class realClass, long methodID) throws AbsentInformationException;

    private CachedMethod(CachedClass cachedClass, long methodID, String name, String signature){
	this.methodID = methodID;
	this.cachedClass = cachedClass;
	this.name = name;
	this.signature = signature;
    }
    private void fetchCode(){
	if (codeBytes == null) {
	    codeBytes = getCode(getRealClass(), methodID);
	}
    }

    private void fetchLineTable() throws AbsentInformationException{
	if (lineArray == null) {
	    lineArray = getLineTable(getRealClass(), methodID);
	    // Fetched only when the line table is first fetched.
	    endBCI    = (int)getEndLocation(getRealClass(), methodID);
	}
    }

    private void fetchVariableTable() throws AbsentInformationException{
	if (variableTable == null){
	    
	    VariableEntry[] variableArray = getVariableTable(getRealClass(), methodID);
	    
	    // Entries keep the native table's order, which getArgumentCount and isArgument rely on by
	    // indexing from the front.
	    variableTable = new ArrayList(variableArray.length);

	    for (int i=0; i<variableArray.length; i++){
		VariableEntry v = variableArray[i];
		
		CachedLocalVariable cachedVariable = new CachedLocalVariable(this,
									     v.name, 
									     v.signature,
									     (int)v.startLocation, 
									     v.scopeLength,
									     v.slot);

		variableTable.add(cachedVariable);
	    }
	}
    }



    static CachedMethod getMethod(CachedClass cachedClass, long methodID){
	CachedMethod cachedMethod = cachedClass.findMethod(methodID);
	// On a miss, the name and signature are fetched natively and the new wrapper is cached under
	// its ID.
	if (cachedMethod == null) {
	    String methodName = getMethodName(cachedClass.getRealClass(), methodID);
	    String signature  = getMethodSignature(cachedClass.getRealClass(), methodID);
	    cachedMethod = new CachedMethod(cachedClass, methodID, methodName, signature);
	    cachedClass.cacheMethod(methodID, cachedMethod);
	}
	return cachedMethod;
    }

    protected static long getStaticOrInstanceMethodID(CachedClass cachedClass, String methodName, String signature){
	long methodID;
	try{
	    // Tries an instance method first; on NoSuchMethodError it looks for a static one, and a
	    // failure there propagates.
	    methodID = getMethodID(cachedClass.getRealClass(), methodName, signature);
	}
	catch(NoSuchMethodError e){
	    methodID = getStaticMethodID(cachedClass.getRealClass(), methodName, signature);
	}
	return methodID;
    }

    static CachedMethod getMethod(CachedClass cachedClass, String methodName, String signature){
	return getMethod(cachedClass, getStaticOrInstanceMethodID(cachedClass, methodName, signature));
    }


    public int byteAt(int index) throws AbsentInformationException {
	fetchCode();
	// Masking gives the unsigned value 0 to 255; byte -1 yields 255.
	return codeBytes[index] & 0xff;
    }
 
    public int shortAt(int index) throws AbsentInformationException {
	fetchCode();
	// Big-endian unsigned 16 bits: bytes 0xFF 0xFE give 65534.
	return ((codeBytes[index] & 0xff)<<8) | (codeBytes[index+1] & 0xff);
    }
 
    public int intAt(int index) throws AbsentInformationException {
	fetchCode();
	// Signed big-endian 32 bits; the top byte is left unmasked because the shift by 24 drops its
	// sign-extension bits, so 0xFF 0xFF 0xFF 0xFE gives -2.
	return (codeBytes[index]<<24 | 
		(codeBytes[index+1] & 0xff)<<16 | 
		(codeBytes[index+2] & 0xff)<<8 | 
		codeBytes[index+3] & 0xff);
    }
	    
    Location lineToLocation(int line) throws AbsentInformationException {
	fetchLineTable();
	Location loc = null;
	int startBCI = -1;
	int endBCI = -1;
	for(int i = 0; i < lineArray.length; i++){
	    LineEntry lentry = lineArray[i];
	    if (lentry.line != line) {
		continue;
	    }
	    endBCI = this.endBCI;
	    if (i+1 < lineArray.length) 
		endBCI = (int) lineArray[i+1].startLocation - 1;
	    // if there's more than one match, use the earliest
	    startBCI = (int)lentry.startLocation;
	    loc = new Location(this, line, startBCI, endBCI);
	    break;
	}
	return loc;
    }
    Location bciToLocation(int bci) throws AbsentInformationException {
	fetchLineTable();
	// A bci past the method's end gives null.
	if (bci > endBCI) {
	    return null;
	}
	int line = -1;
	// assumes the line table is ordered by start location
	for(int i = lineArray.length-1; i >= 0; i--){
	    LineEntry lentry = lineArray[i];
	    if (bci >= lentry .startLocation) {
		line = lentry.line;
		break;
	    }
	}
	if (line == -1) {
	    return null;
	}
	// The location covers only the single bci asked for.
	return new Location(this, line, bci, bci+1);
    }

    Location location() throws AbsentInformationException {
	fetchLineTable();
	LineEntry lentry = lineArray[0];
	// Reports the smallest line number, but its start comes from the first table entry and its end
	// is endBCI.
	int min = lentry.line;
	for(int i = 1; i < lineArray.length; i++){
	    int line = lineArray[i].line;
	    if (line < min) {
		min = line;
	    }
	}
	return new Location(this, min, (int)lentry.startLocation, endBCI);
    }


    int getLinenumber() throws AbsentInformationException {
	return location().line;
    }
    int[] getLinenumbers() throws AbsentInformationException { 
	fetchLineTable();
	// Copies lines in table order and keeps duplicates; CachedClass sorts and deduplicates the
	// merged lists.
	int temp[] = new int[lineArray.length];
	for(int i = 0; i < temp.length; i++){
	    temp[i] = lineArray[i].line;
	}
	return temp;
    }
    int getLinenumberCount() throws AbsentInformationException { 
	fetchLineTable();
	return lineArray.length;
    }
    
    
    String getName () {
	return name;
    }

    Class getRealClass() {
	return cachedClass.getRealClass();
    }

    CachedClass getCachedClass() {
	return cachedClass;
    }

    public String getTypeSignature(){
	return signature;
    }

    CachedClass getDefiningClass() {
	// The declaring class is found natively and then wrapped through the class cache.
	return CachedClass.getCachedClass(getDeclaringClass(getRealClass(), methodID));
    }
    
    int getModifiers()  throws AbsentInformationException{
	return getModifiers(getRealClass(), methodID);
    }

    List getVisibleLocalVariables(int bci) throws AbsentInformationException {
	fetchVariableTable();
	// Builds a new list on each call, holding the variables whose scope covers bci.
	List list = new ArrayList();

	for (Iterator iter = variableTable.iterator(); iter.hasNext();) {
	    CachedLocalVariable clv = (CachedLocalVariable)iter.next();
	    if (clv.isVisible(bci)) {
		list.add(clv);
	    }
	}
	return list;
    }


    int getArgumentCount()  throws AbsentInformationException{
	if (argumentCount == -1) {
	    fetchVariableTable();
	    int argumentsSize = getArgumentsSize(getRealClass(), methodID);

	    int words = 0;
	    int count = 0;
	    // Counts entries from the front until their slot words reach argumentsSize, with long and
	    // double taking two words; for example, argumentsSize 3 with int then long stops at count
	    // 2.
	    for (Iterator iter = variableTable.iterator(); (iter.hasNext() && (words < argumentsSize) ); ){
		CachedLocalVariable clv = (CachedLocalVariable)iter.next();
		String sig = clv.signature;
		count++;
		if (sig.equals("J") || sig.equals("D")) {
		    words+=2;
		} else {
		    words++;
		}
	    }

	    // Fails when the table runs out early or a two-word entry overshoots the size.
	    if (words != argumentsSize) {
		throw new InternalError("Invalid Arguments in Local Variable Table");
	    }
	    argumentCount = count;
	}
	return argumentCount;
    }

    boolean isArgument(CachedLocalVariable variable) throws AbsentInformationException {
 	fetchVariableTable();
	int argumentCount = getArgumentCount();

	// Matches by name among the leading argumentCount entries only.
	for (int i = 0; i < argumentCount; i++) {
	    CachedLocalVariable cand = (CachedLocalVariable)variableTable.get(i);
	    if (variable.name.equals(cand.name )){
		return true;
	    }
	}
	return false;
    }


    public String toString(){
	return cachedClass.toString() + "." +  getName();
    }

}
