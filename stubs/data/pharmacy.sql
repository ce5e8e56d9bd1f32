-- Schema and sample rows of the pharmacy's SQL Server database creEMF, run by H2 (MODE=MSSQLServer)
-- when stubs.TdsServer starts. Dates are computed at start, so three prescriptions are always today's.
-- The app lists CUSTOMER_INFO rows WHERE UPDATEDATE = today as yyyyMMdd, ORDER BY UPDATETIME, then for
-- each one reads the MED_INFO rows WHERE CHARINDEX(RECEIPTNUM, <its RECEIPTNUM>) = 1
-- AND CHARINDEX(JOOMINNUM, <first 7 characters of its JOOMINNUM> + '******') = 1.

SET @TODAY = FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd');
SET @YESTERDAY = FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyyMMdd');
SET @ENC = 'http://medsvc1.example/IF/devicecheck.jsp?CRESA10/';   -- prefix PrescriptionData strips

CREATE TABLE CUSTOMER_INFO (
    MAININDEX    INT PRIMARY KEY,
    CUSTOMERNAME NVARCHAR(50)  NOT NULL,
    JOOMINNUM    VARCHAR(13)   NOT NULL,   -- resident number, 13 characters: yyMMdd, sex digit (1/3 man, 2/4 woman), 6 more
    RECEIPTNUM   VARCHAR(20)   NOT NULL,
    TOTALPRICE   INT           NOT NULL,
    UPDATEDATE   VARCHAR(8)    NOT NULL,   -- yyyyMMdd
    UPDATETIME   VARCHAR(8)    NOT NULL,   -- HH:mm:ss
    ENCODEDATA   VARCHAR(500)  NOT NULL,   -- @ENC + the payload sent on (Base64) to the care service
    PRINTFLAG    CHAR(1)       NOT NULL DEFAULT 'N',
    SENDFLAG     CHAR(1)       NOT NULL DEFAULT 'N'
);

CREATE TABLE MED_INFO (
    MEDINDEX     INT PRIMARY KEY,
    RECEIPTNUM   VARCHAR(20)   NOT NULL,   -- the prescription's RECEIPTNUM
    JOOMINNUM    VARCHAR(13)   NOT NULL,   -- first 7 characters of the prescription's JOOMINNUM + '******'
    MEDCODE      VARCHAR(20)   NOT NULL,
    MEDNAME      NVARCHAR(100) NOT NULL,
    MEDCLASS     NVARCHAR(50)  NOT NULL,
    ONCEAMOUNT   INT           NOT NULL,   -- units per dose
    MEDPERDAY    INT           NOT NULL,   -- doses per day
    TOTALMEDDATE INT           NOT NULL,   -- days
    IMGURL       VARCHAR(200)  NOT NULL
);

INSERT INTO CUSTOMER_INFO (MAININDEX, CUSTOMERNAME, JOOMINNUM, RECEIPTNUM, TOTALPRICE, UPDATEDATE, UPDATETIME, ENCODEDATA) VALUES
    (1, '김민수', '8503151000001', '1001',  4500, @TODAY,     '09:15:00', @ENC || 'RX1001'),
    (2, '이영희', '9207222000002', '1002', 12300, @TODAY,     '10:40:00', @ENC || 'RX1002'),
    (3, '박지훈', '0511083000003', '1003',  3200, @TODAY,     '14:05:00', @ENC || 'RX1003'),
    (4, '최수진', '7801302000004', '1004',  8700, @YESTERDAY, '16:30:00', @ENC || 'RX1004');

INSERT INTO MED_INFO (MEDINDEX, RECEIPTNUM, JOOMINNUM, MEDCODE, MEDNAME, MEDCLASS, ONCEAMOUNT, MEDPERDAY, TOTALMEDDATE, IMGURL) VALUES
    (1,  '1001', '8503151******', 'M001', '아세트아미노펜정 500mg',   '해열진통제', 1, 3, 3, 'http://caresvc.example/medicine/M001.png'),
    (2,  '1001', '8503151******', 'M002', '아목시실린캡슐 250mg',     '항생제',     1, 3, 3, 'http://caresvc.example/medicine/M002.png'),
    (3,  '1001', '8503151******', 'M003', '레바미피드정 100mg',       '위장약',     1, 3, 3, 'http://caresvc.example/medicine/M003.png'),
    (4,  '1002', '9207222******', 'M004', '세티리진정 10mg',          '항히스타민제', 1, 1, 7, 'http://caresvc.example/medicine/M004.png'),
    (5,  '1002', '9207222******', 'M001', '아세트아미노펜정 500mg',   '해열진통제', 1, 2, 7, 'http://caresvc.example/medicine/M001.png'),
    (6,  '1003', '0511083******', 'M005', '덱스트로메토르판시럽',     '진해거담제', 10, 3, 5, 'http://caresvc.example/medicine/M005.png'),
    (7,  '1003', '0511083******', 'M004', '세티리진정 10mg',          '항히스타민제', 1, 1, 5, 'http://caresvc.example/medicine/M004.png'),
    (8,  '1004', '7801302******', 'M002', '아목시실린캡슐 250mg',     '항생제',     1, 3, 5, 'http://caresvc.example/medicine/M002.png'),
    (9,  '1004', '7801302******', 'M003', '레바미피드정 100mg',       '위장약',     1, 3, 5, 'http://caresvc.example/medicine/M003.png');
