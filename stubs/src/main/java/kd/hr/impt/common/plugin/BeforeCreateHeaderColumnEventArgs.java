// Stand-in for the platform's import event before the template header is written: the header formats per entity.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeCreateHeaderColumnEventArgs extends ImportEventArgs {

    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(ImportContext context, List<ExportHeaderWriterFormat> headerWriterFormats) {
        super(context);
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
