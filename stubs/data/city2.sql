-- City 2 (深圳), the stub server's stubs/server/data/cities/2.zip, version 1409529600.
-- Builds Metro.sqlite with python: sqlite3.connect(path).executescript(open(this).read()).
-- Schema and rules: CMData.Metro (the reader), catalogue read-startup.md 8.1. Map values (dotX..btnHeight,
-- mapWidth/mapHeight) are half-scale: CMData doubles them. destId = the terminus station of the direction.

CREATE TABLE METROS (metroAppId INTEGER PRIMARY KEY, cityName TEXT, mapWidth INTEGER, mapHeight INTEGER,
  nbOfLines INTEGER, googleCenterLat REAL, googleCenterLong REAL, googleSpanLat REAL, googleSpanLong REAL,
  adId INTEGER, isOutsideChina INTEGER, cardName TEXT, currency TEXT, poiVersion INTEGER);
CREATE TABLE LINES (lineId INTEGER PRIMARY KEY, lineName TEXT, nbOfStations INTEGER, isLoop INTEGER,
  isAirport INTEGER, priority INTEGER);
CREATE TABLE STATIONS (stationId INTEGER PRIMARY KEY, stationName TEXT, PinYin TEXT, PinYinInitial TEXT,
  dotX REAL, dotY REAL, btnOriginX REAL, btnOriginY REAL, btnWidth REAL, btnHeight REAL,
  stationLat REAL, stationLong REAL);
CREATE TABLE NODES (nodeId INTEGER PRIMARY KEY, indexPosition INTEGER, lineId INTEGER, stationId INTEGER,
  specialRate INTEGER, specialNode INTEGER);
CREATE TABLE EDGES (startNodeId INTEGER, endNodeId INTEGER, time INTEGER, isSpecial INTEGER, isTransfer INTEGER,
  CM2G INTEGER, CU3G INTEGER, PRIMARY KEY (startNodeId, endNodeId));
CREATE TABLE DESTINATIONS (destId INTEGER PRIMARY KEY, destName TEXT);
CREATE TABLE LINESTATIONDEST (lineId INTEGER, stationId INTEGER, destId INTEGER, firstMetroTime TEXT,
  lastMetroTime TEXT, nodeId INTEGER, nextNodeId INTEGER, PRIMARY KEY (nodeId, nextNodeId));
CREATE TABLE POIS (poiId INTEGER PRIMARY KEY, poiName TEXT);
CREATE TABLE EXITS (exitId INTEGER PRIMARY KEY, stationId INTEGER, exitName TEXT, latitude REAL, longitude REAL);
CREATE TABLE EXITSPOIs (exitId INTEGER, poiId INTEGER, PRIMARY KEY (exitId, poiId));
CREATE TABLE RATES (stationId1 INTEGER, stationId2 INTEGER, rate REAL, cardRate REAL, taxi REAL,
  driveDistance REAL, PRIMARY KEY (stationId1, stationId2));
CREATE TABLE STATIONGUIDES (id INTEGER PRIMARY KEY, stationId INTEGER, type TEXT, info TEXT);

INSERT INTO METROS VALUES
  (2, '深圳', 960, 704, 2, 22.535, 114.09, 0.1, 0.14, 0, 0, '深圳通', '元', 1);

INSERT INTO LINES VALUES
  (1, '罗宝线', 5, 0, 0, 2),
  (4, '龙华线', 4, 0, 0, 1);

INSERT INTO STATIONS VALUES
  (1, '罗湖', 'luohu', 'lh', 812.5, 379.4, 825.5, 370.9, 31.0, 17.0, 22.529, 114.1229),
  (2, '国贸', 'guomao', 'gm', 818.0, 279.8, 831.0, 271.3, 31.0, 17.0, 22.5373, 114.1234),
  (3, '老街', 'laojie', 'lj', 790.5, 227.0, 775.0, 197.0, 31.0, 17.0, 22.5417, 114.1209),
  (4, '大剧院', 'dajuyuan', 'djy', 680.5, 233.0, 658.5, 203.0, 44.0, 17.0, 22.5412, 114.1109),
  (5, '会展中心', 'huizhanzhongxin', 'hzzx', 125.0, 317.0, 138.0, 308.5, 57.0, 17.0, 22.5342, 114.0604),
  (6, '福田口岸', 'futiankouan', 'ftka', 262.5, 569.0, 275.5, 560.5, 57.0, 17.0, 22.5132, 114.0729),
  (7, '市民中心', 'shiminzhongxin', 'smzx', 163.5, 257.0, 176.5, 248.5, 57.0, 17.0, 22.5392, 114.0639),
  (8, '少年宫', 'shaoniangong', 'sng', 163.5, 125.0, 176.5, 116.5, 44.0, 17.0, 22.5502, 114.0639);

INSERT INTO NODES VALUES
  (101, 1, 1, 1, 0, 0),
  (102, 2, 1, 2, 0, 0),
  (103, 3, 1, 3, 0, 0),
  (104, 4, 1, 4, 0, 0),
  (105, 5, 1, 5, 0, 0),
  (401, 1, 4, 6, 0, 0),
  (402, 2, 4, 5, 0, 0),
  (403, 3, 4, 7, 0, 0),
  (404, 4, 4, 8, 0, 0);

INSERT INTO EDGES VALUES
  (101, 102, 2, 0, 0, 0, 0),
  (102, 101, 2, 0, 0, 0, 0),
  (102, 103, 2, 0, 0, 0, 0),
  (103, 102, 2, 0, 0, 0, 0),
  (103, 104, 2, 0, 0, 0, 0),
  (104, 103, 2, 0, 0, 0, 0),
  (104, 105, 9, 0, 0, 0, 0),
  (105, 104, 9, 0, 0, 0, 0),
  (105, 402, 3, 0, 1, 0, 0),
  (401, 402, 4, 0, 0, 0, 0),
  (402, 105, 3, 0, 1, 0, 0),
  (402, 401, 4, 0, 0, 0, 0),
  (402, 403, 2, 0, 0, 0, 0),
  (403, 402, 2, 0, 0, 0, 0),
  (403, 404, 2, 0, 0, 0, 0),
  (404, 403, 2, 0, 0, 0, 0);

INSERT INTO DESTINATIONS VALUES
  (1, '罗湖'),
  (5, '会展中心'),
  (6, '福田口岸'),
  (8, '少年宫');

INSERT INTO LINESTATIONDEST VALUES
  (1, 1, 5, '06:00', '00:30', 101, 102),
  (1, 2, 1, '06:13', '00:43', 102, 101),
  (1, 2, 5, '06:02', '00:32', 102, 103),
  (1, 3, 1, '06:11', '00:41', 103, 102),
  (1, 3, 5, '06:04', '00:34', 103, 104),
  (1, 4, 1, '06:09', '00:39', 104, 103),
  (1, 4, 5, '06:06', '00:36', 104, 105),
  (1, 5, 1, '06:00', '00:30', 105, 104),
  (4, 6, 8, '06:00', '00:30', 401, 402),
  (4, 5, 6, '06:04', '00:34', 402, 401),
  (4, 5, 8, '06:04', '00:34', 402, 403),
  (4, 7, 6, '06:02', '00:32', 403, 402),
  (4, 7, 8, '06:06', '00:36', 403, 404),
  (4, 8, 6, '06:00', '00:30', 404, 403);

INSERT INTO POIS VALUES
  (1, '罗湖口岸'),
  (2, '会展中心'),
  (3, '皇庭广场'),
  (4, '深圳少年宫');

INSERT INTO EXITS VALUES
  (1, 1, 'A', 22.5293, 114.1224),
  (2, 5, 'B', 22.5338, 114.0611),
  (3, 5, 'D', 22.5346, 114.0597),
  (4, 8, 'C', 22.5505, 114.0644);

INSERT INTO EXITSPOIs VALUES
  (1, 1),
  (2, 2),
  (3, 3),
  (4, 4);

INSERT INTO RATES VALUES
  (1, 2, 2.0, 0.0, 10, 1290.0),
  (1, 3, 2.0, 0.0, 10, 2000.0),
  (1, 4, 3.0, 0.0, 12.6, 2570.0),
  (1, 5, 4.0, 0.0, 30.8, 9020.0),
  (1, 6, 5.0, 0.0, 25.6, 7600.0),
  (1, 7, 5.0, 0.0, 28.2, 8630.0),
  (1, 8, 5.0, 0.0, 30.8, 9100.0),
  (2, 3, 2.0, 0.0, 10, 770.0),
  (2, 4, 2.0, 0.0, 10, 1900.0),
  (2, 5, 4.0, 0.0, 30.8, 9070.0),
  (2, 6, 5.0, 0.0, 28.2, 8170.0),
  (2, 7, 5.0, 0.0, 28.2, 8560.0),
  (2, 8, 5.0, 0.0, 28.2, 8790.0),
  (3, 4, 2.0, 0.0, 10, 1440.0),
  (3, 5, 3.0, 0.0, 28.2, 8780.0),
  (3, 6, 5.0, 0.0, 28.2, 8210.0),
  (3, 7, 4.0, 0.0, 28.2, 8200.0),
  (3, 8, 5.0, 0.0, 28.2, 8300.0),
  (4, 5, 3.0, 0.0, 25.6, 7340.0),
  (4, 6, 4.0, 0.0, 23.0, 6990.0),
  (4, 7, 4.0, 0.0, 23.0, 6760.0),
  (4, 8, 4.0, 0.0, 23.0, 6900.0),
  (5, 6, 2.0, 0.0, 15.2, 3730.0),
  (5, 7, 2.0, 0.0, 10, 930.0),
  (5, 8, 2.0, 0.0, 12.6, 2540.0),
  (6, 7, 3.0, 0.0, 17.8, 4250.0),
  (6, 8, 3.0, 0.0, 20.4, 5900.0),
  (7, 8, 2.0, 0.0, 10, 1710.0);

INSERT INTO STATIONGUIDES VALUES
  (1, 1, 'toilet', '站厅层，近A出口（付费区外）');
