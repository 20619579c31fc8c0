/*
 * Evaluates to true only when both a configured feature bean and a configured component bean are
 * active in /product.xml. evaluateTrueCondition reads each bean's active property through
 * productService, which build declares as a required service, and the two bean ids come from the
 * setters.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class IsWibuMacSelectedWizardBeanCondition extends WizardBeanCondition
{

    // Builder information
    private String WibuMacComponentBeanId = "";
    private String ArchiCADFeatureBeanId = "";
    
    public boolean evaluateTrueCondition()
    {
    		boolean result = false;
    		try 
    		{
	    		// A ServiceException during either lookup makes the condition false instead of
	    		// failing the wizard.
	    		ProductService ps = (ProductService)getWizardBean().getServices().getService("productService");
	    		Boolean selectedfeature = (Boolean)ps.getProductBeanProperty("/product.xml", ArchiCADFeatureBeanId, "active");
			Boolean selectedcomponent = (Boolean)ps.getProductBeanProperty("/product.xml", WibuMacComponentBeanId, "active");
			// Both flags must be true; for example an active feature with an inactive component
			// gives false.
			result = selectedfeature.booleanValue() && selectedcomponent.booleanValue();
    		} 
    		catch(ServiceException e) 
    		{
    			return false;
    		} 
        return result;
    }

    public void build( WizardBuilderSupport support )
    {
        support.putRequiredService("productService");
    }

    public String defaultName()
    {
        return "Is WibuMac Selected Condition"; //$NON-NLS$
    }

    /**
     * The text is fixed apart from the negation and does not mention either bean id.
     */
    public String describe()
    {
        String msg = "Standard Wizard must "; //$NON-NLS$
        // 2 marks a negated evaluation.
        if (getEvaluate() == 2)
            msg = msg+"not "; //$NON-NLS$
        msg = msg+"be enabled."; //$NON-NLS$
        return msg;
    }

    public void setArchiCADFeatureBeanId(String ArchiCADFeatureBeanId)
    {
        this.ArchiCADFeatureBeanId = ArchiCADFeatureBeanId;
    }

    public String getArchiCADFeatureBeanId()
    {
        return ArchiCADFeatureBeanId;
    }

    public void setWibuMacComponentBeanId(String WibuMacComponentBeanId)
    {
        this.WibuMacComponentBeanId = WibuMacComponentBeanId;
    }

    public String getWibuMacComponentBeanId()
    {
        return WibuMacComponentBeanId;
    }
}
