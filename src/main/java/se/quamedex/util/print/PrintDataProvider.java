package se.quamedex.util.print;

public interface PrintDataProvider {
    
    // Returns the number of supported output types
    public int getNumOutputTypes();
    
    // Returns the default output type
    public int getDefaultOutputType();
    
    /**
     * The output type argument selects among the types counted by getNumOutputTypes.
     */
    public String getOutputHeader(int outputType);

    public PrintSettingsPanel getPrintSettingsPanel(int panelType, int outputType);
}
