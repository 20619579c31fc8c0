package com.installshield.wizard;

/**
 * Stand-in for the installer framework's condition on a bean. The installer runs the bean when
 * evaluateTrueCondition is true, or false when evaluate is 2 (negated).
 */
public abstract class WizardBeanCondition
{
    private int     evaluate = 1;
    // The bean the condition is set on.
    WizardBean      bean;

    public WizardBean getWizardBean()
    {
        return bean;
    }
    public int getEvaluate()
    {
        return evaluate;
    }
    public void setEvaluate( int evaluate )
    {
        this.evaluate = evaluate;
    }

    public abstract boolean evaluateTrueCondition();

    public void build( WizardBuilderSupport support )
    {
    }

    boolean holds()
    {
        return evaluateTrueCondition() != (evaluate == 2);
    }
}
