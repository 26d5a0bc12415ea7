/*
 * Writes two Person rows to temporary xlsx files through both writer overloads, reads them back
 * through each reader, and checks verification: trimming, date reformatting, ID-card and regex
 * checks, and an error text naming the failed columns.
 */
package com.cloud.boot.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.metadata.Sheet;
import com.cloud.boot.excel.target.ExcelTabel;
import com.cloud.boot.excel.target.ExcelVerification;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExcelUtilTest {

    /**
     * Passes the idCard check in the tests below.
     */
    static final String ID = "11010519491231002X";

    @TempDir
    Path dir;

    @ExcelVerification
    public static class Person extends ExcelTabel {
        @ExcelProperty(value = "姓名", index = 0)
        private String name;
        /**
         * A parsed date is rewritten as yyyy-MM-dd, so 2020-1-2 becomes 2020-01-02; on failure the
         * pattern follows the title in the error.
         */
        @ExcelVerification(dataformat = "yyyy-MM-dd")
        @ExcelProperty(value = "生日", index = 1)
        private String birthday;
        @ExcelVerification(idCard = true)
        @ExcelProperty(value = "身份证", index = 2)
        private String idCard;
        /**
         * Allows 1 to 99, so 300 fails; a null age fails too.
         */
        @ExcelVerification(regular = "[1-9][0-9]?")
        @ExcelProperty(value = "年龄", index = 3)
        private Integer age;

        /**
         * Public no-argument constructor lets the reader create row objects.
         */
        public Person() {
        }

        Person(String name, String birthday, String idCard, Integer age) {
            this.name = name;
            this.birthday = birthday;
            this.idCard = idCard;
            this.age = age;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getBirthday() { return birthday; }
        public void setBirthday(String birthday) { this.birthday = birthday; }
        public String getIdCard() { return idCard; }
        public void setIdCard(String idCard) { this.idCard = idCard; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
    }

    private String write(String name, boolean withClass) {
        String file = dir.resolve(name).toString();
        // Ann's null birthday, ID and age must read back as null.
        List<Person> rows = Arrays.asList(new Person("Tom", "2020-01-02", ID, 30), new Person("Ann", null, null, null));
        if (withClass) {
            ExcelUtil.writer(file, rows, Person.class);
        } else {
            ExcelUtil.writer(file, rows);
        }
        return file;
    }

    private static void assertRows(List<Object> rows) {
        assertEquals(2, rows.size());
        Person tom = (Person) rows.get(0);
        assertEquals(Arrays.asList("Tom", "2020-01-02", ID, 30),
                Arrays.asList(tom.getName(), tom.getBirthday(), tom.getIdCard(), tom.getAge()));
        assertEquals("Ann", ((Person) rows.get(1)).getName());
        assertNull(((Person) rows.get(1)).getAge());
    }

    @Test
    void writerBothFormsWriteTheRows() throws Exception {
        // Sheet(1, 1, Person.class) reads the first sheet and skips one header row.
        for (String file : Arrays.asList(write("a.xlsx", true), write("b.xlsx", false))) {
            try (InputStream in = new FileInputStream(file)) {
                assertRows(ExcelUtil.read(in, new Sheet(1, 1, Person.class)));
            }
        }
    }

    @Test
    void writerPathNotOpenedReachesCaller() {
        // A file in a directory that does not exist cannot be opened, and both overloads let
        // IllegalStateException reach the caller.
        assertThrows(IllegalStateException.class, () -> write("missing/a.xlsx", true));
        assertThrows(IllegalStateException.class, () -> write("missing/b.xlsx", false));
    }

    @Test
    void readersGiveRowModels() throws Exception {
        // One file is read three ways, each with a fresh listener.
        String file = write("rows.xlsx", true);
        ExcelListener listener = new ExcelListener();
        try (InputStream in = new FileInputStream(file)) {
            ExcelUtil.readExcel(in, Person.class, listener);
        }
        assertRows(listener.getDatas());
        listener = new ExcelListener();
        try (InputStream in = new FileInputStream(file)) {
            ExcelUtil.readExcel(in, Person.class, listener, false);
        }
        assertRows(listener.getDatas());
        listener = new ExcelListener();
        try (InputStream in = new FileInputStream(file)) {
            ExcelUtil.readBySax(in, new Sheet(1, 1, Person.class), listener);
        }
        assertRows(listener.getDatas());
    }

    @Test
    void verificationTrimsFormatsAndNamesFailedColumns() {
        // Spaces are trimmed, month and day are padded to two digits, and a passing row keeps
        // error null.
        Person ok = ExcelUtil.verification(new Person("  Tom ", "2020-1-2", ID, 30));
        assertEquals(Arrays.asList("Tom", "2020-01-02", ID, null),
                Arrays.asList(ok.getName(), ok.getBirthday(), ok.getIdCard(), ok.getError()));

        // Each failing column adds its title in field order; the empty name fails though name has
        // no field-level rule.
        Person bad = ExcelUtil.verification(new Person("", "abc", "123", null));
        assertEquals("姓名,生日yyyy-MM-dd,身份证,年龄", bad.getError());
        // Only age fails: 300 lies outside [1-9][0-9]?, so the error is its title alone.
        Person old = ExcelUtil.verification(new Person("Ann", "2020-1-2", ID, 300));
        assertEquals("年龄", old.getError());
    }

    @Test
    void verificationSkipsRowNotExtendingExcelTabel() {
        // An object that is not an ExcelTabel comes back as null.
        assertNull(ExcelUtil.verification("not a row"));
    }
}
