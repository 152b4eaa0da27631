/*
 * Walks compiled classes and stores every name found in them as hash/text rows in the symbols
 * table. visitClass runs an ASM ClassReader over the class bytes through a
 * StringConverterClassVisitor wrapped around a fresh SymbolsConverter, which calls back into
 * writeSymbol here for each new name. Rows are queued in one insert batch, which is flushed
 * whenever it reports it needs a flush. close must be called last: it flushes the remaining rows
 * and logs the counts.
 */
package com.welbezo.bugtale.service.zeus.symbols;

import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.common.stringconvertion.visitors.StringConverterClassVisitor;
import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSymbolsProcessor implements SymbolsWriter {
    private static final Logger logger = LoggerFactory.getLogger(ZeusSymbolsProcessor.class);

    private static final int MAX_SYMBOLS_PER_BATCH = 5000;

    private final ZeuSqliteBatch symbolsBatch;
    private final ZeuSqlitePreparedStatement addSymbolStatement;

    private final SimpleStringConverter converter;

    private int classes;
    /**
     * symbols counts every row queued. newSymbols sums the row counts the batch reports back, so
     * with INSERT OR IGNORE it leaves out hashes that were already stored.
     */
    private long symbols;
    private int newSymbols;
    private int batches;

    public ZeusSymbolsProcessor(ZeusSymbols symbols, SimpleStringConverter converter) {
        this.symbolsBatch = symbols.createBatch("INSERT OR IGNORE INTO symbols (uvalue, ovalue) VALUES (?, ?)", MAX_SYMBOLS_PER_BATCH);
        this.addSymbolStatement = symbolsBatch.getStatement();
        this.converter = converter;
        this.classes = 0;
        this.symbols = 0;
        this.newSymbols = 0;
        this.batches = 0;
    }

    public void visitClass(byte[] classBytes) {
        // A new SymbolsConverter per class means its duplicate filter covers only one class.
        // Repeats across classes are left to INSERT OR IGNORE.
        SymbolsConverter writer = new SymbolsConverter(converter, this);
        ClassReader cr = new ClassReader(classBytes);
        ClassVisitor cv = new StringConverterClassVisitor(writer);
        cr.accept(cv, 0);
        classes++;
    }

    @Override
    public boolean writeSymbol(long convertedHash, String originalValue) {
        try {
            addSymbolStatement.setLong(1, convertedHash);
            addSymbolStatement.setString(2, originalValue);
            symbolsBatch.addBatch();
            symbols++;
            // When the batch reports it needs a flush, the flushed counts are added to newSymbols
            // and the batch counter goes up by one.
            if (symbolsBatch.flushNeeded()) {
                addNewSymbols(symbolsBatch.flush(false));
                batches++;
            }
            return true;
        } catch (Exception e) {
            logger.error("Error writing symbols {}", originalValue, e);
        }
        return false;
    }

    public void close() {
        try {
            addNewSymbols(symbolsBatch.flushAndClose());
            batches++;
        } catch (Exception e) {
            logger.error("Error closing symbols processor", e);
        }
        // With no class visited this is 0/0, which for doubles gives NaN instead of an exception.
        double avg = (double) symbols / classes;
        logger.info("Symbols processing finished: [S: " + symbols + ", NS " + newSymbols + ", C: " + classes + ", A: " + avg + ", B:" + batches + "]");
    }

    private void addNewSymbols(int[] insertedRows) {
        for (int value : insertedRows) {
            newSymbols += value;
        }
    }

}
