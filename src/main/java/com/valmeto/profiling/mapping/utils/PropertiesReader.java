package com.valmeto.profiling.mapping.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * This is a Singleton class which reads the properties file for performance tuning parameters.
 * 
 *
 */
public final class PropertiesReader
{
  
    //idp.properties keys
    // Whether the profiling should use pushdown profiling
    public static final String PUSHDOWN_COLUMN_PROFILING               = "PushdownColumnProfiling";
    // Number of columns per mapping while creating mapping for unstructured columns.
    public static final String BATCH_SIZE                              = "ColumnsPerMapping";
    // Whether value frequencies are written to the warehouse
    public static final String WRITE_VALUEFREQ_TO_WAREHOUSE            = "WriteVfToWH";
    // If the cols/rows are < than X then stages the source data to warehouse tables before running profiling
    public static final String STAGE_SOURCE_DATA                       = "StageSourceData";
    // Sorter cache size
    public static final String SORTER_CACHE_SIZE                       = "SorterCacheSize";
    // Whether the value frequency should be populated using transformations
    public static final String USE_VALUE_FREQ_TX                       = "use_value_frequency_transformation";
    // Temporary location where execution scripts and spill over files are created
    public static final String TEMP_DISKS                              = "temp_disks";
    // Maximum value frequency pairs to be loaded into memory
    public static final String MAX_VAL_FREQ_TO_LOAD                    = "MaxValueFrequencyPairs";
    // Number of Parallel sessions while profiling a batch of columns
    public static final String NUMBER_OF_PARALLEL_SESSIONS             = "MaxParallelColumnBatches";
    // Number of rows which is less than X profiled as a single mapping
    public static final String LOW_ROW_COUNT                           = "RowCountThresholdForSingleMapping";
    // Number of execution connections a user is allowed to create
    public static final String MAX_EXECUTION_CONNECTIONS               = "MaxExecutionConnections";
    // Value frequency mem size
    public static final String VALUE_FREQUENCY_MEM_SIZE                = "ValueFrequencyMemSize";
    // number of columns above which we start batching while running the profiling.
    public static final String COLUMNS_THRESHOLD                       = "ColumnsThreshold";
    // Number of columns per mapping for PWX sources.
    public static final String BATCH_SIZE_PWX                         = "ColumnsPerMappingForPWXSource";
    // Threads per mapping.
    public static final String THREADS_PER_MAPPING                     = "threads_per_mapping";
    // When more than X columns in infromatica and greater than Y rows, use the aggresive pruning logic in source structure analysis
    public static final String AGGRESIVE_PRUNING_FLAG                  = "AggresivePruningEnabled";
    // Whether high cardinality data is read from the warehouse
    public static final String PKFK_HIGHCARDINALITY_PWH_READ           = "ReadHighCardinalityDataFromWH";
    // Flag which denotes whether to use DateTime inference in IDP codepage
    public static final String DATETIME_INFERENCE_FLAG                 = "DateTimeInferenceEnabled";
    public static final String STSP_MAX_CACHE_SIZE                     = "FdCkMaxDiskCacheSize";
    // Additional configurable Parameters
    public static final String CUSTOM_FLAG1                            = "CustomFlag1";
    
    /**
     * Following are used for Data Domains
     */
    public static final String DATA_DOMAIN_THRESHOLD                   = "MaxDataDomains";
    public static final String MAX_DATA_DOMAIN_COLS                    = "DomainMappingColumnThreshold";
    public static final String DATA_DOMAIN_BATCHSIZE                   = "DomainMappingColumnBatchSize";
    /**
     * Looked up as a resource at the class loader root, not on the file system.
     */
    private String             propertiesFileName                      = "idp.properties";
    /**
     * Built on the first getInstance call and then shared, so every caller sees the loaded values
     * and any overrides.
     */
    private static             PropertiesReader dpProperties                   = null;
    private final              Properties properties                  = new Properties();

    /**
     * Reads the idp.properties file from the context class loader.
     */
    private PropertiesReader ()
    {
        // Uses the calling thread's context class loader, so the first caller of getInstance
        // decides which idp.properties is found.
        InputStream inputStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(propertiesFileName);
        
        try
        {
                // A missing file is not an error: the reader stays empty, and getProperty without
                // a default returns null for every key.
                if (inputStream != null)
                {
                    properties.load(inputStream);
                    
                }
                else
                {
                	System.out.println("Unable to load properties. " + propertiesFileName);
                	
                }

        } catch (IOException e)
        {
        	// Load failures are only printed; keys read before the failure stay loaded.
        	System.out.println("Unable to load properties. " + propertiesFileName);
           
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    // Nothing more to do if closing fails.
                }
            }
        }
    }

    /**
     * This method makes this class a singleton.
     */
    public static synchronized PropertiesReader getInstance ()
    {
        if (dpProperties == null)
            dpProperties = new PropertiesReader();

        return dpProperties;
    }

    public String getProperty (String key)
    {
        // Values are raw strings; callers parse them and must handle null for unset keys.
        return properties.getProperty(key);
    }

    public String getProperty (String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }
    
    /**
     * @param serviceLevelProperties
     */
    public void overrideOptionsFromPlugInService(Map<String, String> serviceLevelProperties)
    {
        // Service-level values replace file values with the same keys in the shared instance.
        // Properties rejects null keys and values, so such an entry throws NullPointerException.
        properties.putAll(serviceLevelProperties);
    }
    
    public void setTempDir(String tempDirs)
    {
        // Replaces temp_disks for every user of the shared instance.
        properties.setProperty(PropertiesReader.TEMP_DISKS, tempDirs);
    }

	

}
