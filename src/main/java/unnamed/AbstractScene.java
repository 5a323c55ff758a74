/*
 * Abstract scene base adding nothing to BaseScreen beyond a protected constructor.
 */
package unnamed;

public abstract class AbstractScene extends BaseScreen {
 
    protected AbstractScene(){
        super();
    }

}
