/*
 * Spring service that hands out a new report builder on each call, with every builder sharing the
 * injected `ImageExtractionService`. A fresh instance per report matters because
 * `PdfReportBuilder` keeps its document, writer and column state in fields.
 */
package com.galrivio.ap.services.reportgenerator.factory;

import com.galrivio.ap.services.reportgenerator.builder.EasyExcelReportBuilder;
import com.galrivio.ap.services.reportgenerator.builder.PdfReportBuilder;
import com.galrivio.ap.services.reportgenerator.service.ImageExtractionService;

import org.springframework.stereotype.Service;

@Service
public class ReportBuilderFactory {

    private final ImageExtractionService imageExtractionService;

    public ReportBuilderFactory(ImageExtractionService imageExtractionService) {
        this.imageExtractionService = imageExtractionService;
    }

    /**
     * Creates a new EasyExcelReportBuilder instance.
     */
    public EasyExcelReportBuilder createExcelBuilder() {
        return new EasyExcelReportBuilder(imageExtractionService);
    }

    /**
     * Creates a new PdfReportBuilder instance.
     */
    public PdfReportBuilder createPdfBuilder() {
        return new PdfReportBuilder(imageExtractionService);
    }
}
