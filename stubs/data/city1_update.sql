-- City 1, newer version 1412121600 for the stub server (stubs/server/data/cities/1.zip):
-- adds 石硖尾 (station 13, node 306) to the 观塘线; fares over that stretch change.
-- Applied after city1.sql (same executescript) it gives the newer Metro.sqlite of city 1.
DELETE FROM LINES WHERE lineId = 3;
INSERT INTO LINES VALUES
  (3, '观塘线', 6, 0, 0, 1);
INSERT INTO STATIONS VALUES
  (13, '石硖尾', 'shixiawei', 'sxw', 300.0, 176.1, 313.0, 167.6, 44.0, 17.0, 22.3318, 114.1689);
DELETE FROM NODES WHERE nodeId = 304;
DELETE FROM NODES WHERE nodeId = 305;
INSERT INTO NODES VALUES
  (306, 4, 3, 13, 0, 0),
  (304, 5, 3, 11, 0, 0),
  (305, 6, 3, 12, 0, 0);
DELETE FROM EDGES WHERE startNodeId = 303 AND endNodeId = 304;
DELETE FROM EDGES WHERE startNodeId = 304 AND endNodeId = 303;
INSERT INTO EDGES VALUES
  (303, 306, 2, 0, 0, 0, 0),
  (304, 306, 2, 0, 0, 0, 0),
  (306, 303, 2, 0, 0, 0, 0),
  (306, 304, 2, 0, 0, 0, 0);
DELETE FROM LINESTATIONDEST WHERE nodeId = 302 AND nextNodeId = 301;
DELETE FROM LINESTATIONDEST WHERE nodeId = 303 AND nextNodeId = 302;
DELETE FROM LINESTATIONDEST WHERE nodeId = 303 AND nextNodeId = 304;
DELETE FROM LINESTATIONDEST WHERE nodeId = 304 AND nextNodeId = 303;
DELETE FROM LINESTATIONDEST WHERE nodeId = 304 AND nextNodeId = 305;
INSERT INTO LINESTATIONDEST VALUES
  (3, 5, 4, '06:16', '00:46', 302, 301),
  (3, 6, 4, '06:14', '00:44', 303, 302),
  (3, 6, 12, '06:04', '00:34', 303, 306),
  (3, 11, 12, '06:08', '00:38', 304, 305),
  (3, 11, 4, '06:10', '00:40', 304, 306),
  (3, 13, 4, '06:12', '00:42', 306, 303),
  (3, 13, 12, '06:06', '00:36', 306, 304);
INSERT INTO POIS VALUES
  (15, '石硖尾公园');
INSERT INTO EXITS VALUES
  (13, 13, 'A', 22.3321, 114.1693);
INSERT INTO EXITSPOIs VALUES
  (13, 15);
DELETE FROM RATES WHERE stationId1 = 1 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 1 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 2 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 2 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 3 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 3 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 4 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 4 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 5 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 5 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 6 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 6 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 7 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 7 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 8 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 8 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 9 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 9 AND stationId2 = 12;
DELETE FROM RATES WHERE stationId1 = 10 AND stationId2 = 11;
DELETE FROM RATES WHERE stationId1 = 10 AND stationId2 = 12;
INSERT INTO RATES VALUES
  (1, 11, 15.0, 13.8, 98.0, 8940.0),
  (1, 12, 21.0, 19.3, 114.0, 10900.0),
  (1, 13, 14.0, 12.9, 90.0, 7910.0),
  (2, 11, 14.0, 12.9, 99.6, 9160.0),
  (2, 12, 19.5, 17.9, 109.2, 10230.0),
  (2, 13, 13.0, 12.0, 93.2, 8240.0),
  (3, 11, 9.5, 8.7, 55.6, 6160.0),
  (3, 12, 15.0, 13.8, 71.6, 8150.0),
  (3, 13, 8.5, 7.8, 49.2, 5360.0),
  (4, 11, 8.0, 7.4, 38.0, 3810.0),
  (4, 12, 13.5, 12.4, 71.6, 8040.0),
  (4, 13, 7.0, 6.4, 30.0, 2940.0),
  (5, 11, 7.5, 6.9, 30.0, 2910.0),
  (5, 12, 13.0, 12.0, 73.2, 8270.0),
  (5, 13, 6.0, 5.5, 22, 1950.0),
  (6, 11, 6.0, 5.5, 25.2, 2240.0),
  (6, 12, 11.5, 10.6, 74.8, 8570.0),
  (6, 13, 5.0, 4.6, 22, 1140.0),
  (7, 11, 8.0, 7.4, 25.2, 2240.0),
  (7, 12, 13.5, 12.4, 84.4, 9670.0),
  (7, 13, 7.0, 6.4, 22, 980.0),
  (8, 11, 17.5, 16.1, 94.8, 8580.0),
  (8, 12, 23.0, 21.2, 118.8, 11430.0),
  (8, 13, 16.5, 15.2, 86.8, 7450.0),
  (9, 11, 16.5, 15.2, 101.2, 9240.0),
  (9, 12, 22.0, 20.2, 101.2, 9370.0),
  (9, 13, 15.0, 13.8, 94.8, 8460.0),
  (10, 11, 17.5, 16.1, 98.0, 8880.0),
  (10, 12, 23.0, 21.2, 90.0, 7870.0),
  (10, 13, 16.5, 15.2, 93.2, 8300.0),
  (11, 13, 5.0, 4.6, 22, 1320.0),
  (12, 13, 10.5, 9.7, 78.0, 8810.0);
