/*
 * Groups a product instance's data with its variables, annotations and audit records.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.tools.remote.AuditData;

public final class ArchivePIData
{
    public ProductInstanceData piData;

    public VariableData[] vars;

    public AnnotationData[] annotations;

    public AuditData[] audits;
}
