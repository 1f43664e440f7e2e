package com.obmerex.emp.datatype;

/**
 * Holder for a data type definition: id, name, the implementing class name and three JavaScriptDef
 * scripts.
 */
public class EMPDataTypeDef
{
    private String id;

    private String name;

    /**
     * A class name as text; nothing here loads it.
     */
    private String implClass;

    private JavaScriptDef validateScript;

    private JavaScriptDef inputScript;

    private JavaScriptDef convertorScript;

    /**
     * The property names end in JS while the fields end in Script; each pair refers to the same
     * value.
     */
    public void setValidateJS(JavaScriptDef scriptDef)
    {
        this.validateScript = scriptDef;
    }

    public void setConvertorJS(JavaScriptDef scriptDef)
    {
        this.convertorScript = scriptDef;
    }

    public void setInputJS(JavaScriptDef scriptDef)
    {
        this.inputScript = scriptDef;
    }

    public JavaScriptDef getValidateJS()
    {
        return this.validateScript;
    }

    public JavaScriptDef getConvertorJS()
    {
        return this.convertorScript;
    }

    public JavaScriptDef getInputJS()
    {
        return this.inputScript;
    }

    /**
     * @param value
     *            The name to set.
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value The id to set.
     */
    public void setId(String value)
    {
        id = value;
    }

    /**
     * @return Returns the id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return Returns the implClass.
     */
    public String getImplClass()
    {
        return implClass;
    }
    /**
     * @param implClass The implClass to set.
     */
    public void setImplClass(String implClass)
    {
        this.implClass = implClass;
    }
}
