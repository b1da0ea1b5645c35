-- Run by stubs/server.py after src/main/assets/agenda.sql: what the downloaded database holds and
-- the bundled asset does not. One event today (Paris day of the request) that is today's first headline.
INSERT INTO ZPHOTO VALUES (5, 'http://agenda.example/photos/feu.png', 'Le feu d''artifice sur la Garonne', 'Ville de Bordeaux');

INSERT INTO ZEVENEMENT VALUES
  (9, '10009', 'Feu d''artifice sur la Garonne', NULL, 'Feu d''artifice tiré depuis le pont de pierre, en musique.',
   NULL, 5, 2, 6, 1, NULL, NULL, 'Ce soir à 22h30', NULL, NULL, NULL, NULL, 1, 5);

INSERT INTO ZPARAGRAPHE (ZEVENEMENT, ZTITRE, ZSOUSTITRE, ZTEXTE) VALUES
  (9, NULL, NULL, '<p>Vingt minutes de feu d''artifice au-dessus du fleuve, à voir depuis les quais.</p>');

-- Today: the latest Paris midnight that is not after the current time
WITH t(cd) AS (SELECT MAX(cd) FROM days WHERE cd <= strftime('%s', 'now') - 978307200)
INSERT INTO ZDATEEVENEMENT (ZEVENEMENT, ZDATE, ZHEURE, ZCOMMENTAIRE, ZAFFICHAGE) SELECT 9, cd, '22h30', NULL, 1 FROM t;

WITH t(cd) AS (SELECT MAX(cd) FROM days WHERE cd <= strftime('%s', 'now') - 978307200)
INSERT INTO ZUNE (ZEVENEMENT, ZDATEDEBUT, ZDATEFIN, ZPRIORITE) SELECT 9, cd, cd, 0 FROM t;

UPDATE ZEVENEMENT SET ZDATEDEBUT = (SELECT MIN(ZDATE) FROM ZDATEEVENEMENT WHERE ZEVENEMENT = 9),
  ZDATEFIN = (SELECT MAX(ZDATE) FROM ZDATEEVENEMENT WHERE ZEVENEMENT = 9) WHERE Z_PK = 9;
