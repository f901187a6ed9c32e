/*
 * Stand-in for the ColdFusion server's FunctionGeneratorTag: a tag whose body the compiler
 * turns into a function of the page, named through setFunctionName.
 */
package coldfusion.tagext;

public interface FunctionGeneratorTag {

	void setFunctionName(String funcName);
}
