-- Source of assets/agenda.sqlite: sample data in the iPhone Core Data schema that
-- AgendaDataHelperV2SQL reads (Z-prefixed tables, Z_PK keys). Rebuilt with: python3 stubs/build_db.py
-- The update server stand-in (stubs/server.py) runs the same script, then stubs/server_extra.sql.
-- Dates are Core Data seconds (since 2001-01-01 UTC) of Paris midnights, from yesterday (UTC day
-- of the build) over two years, so that today, tomorrow, the weekend and the next 7 days always
-- have events and one headline.

CREATE TABLE ZEVENEMENT (Z_PK INTEGER PRIMARY KEY, ZID VARCHAR, ZTITRE VARCHAR, ZSOUSTITRE VARCHAR, ZRESUME VARCHAR,
  ZEVENEMENTPERE INTEGER, ZLIEU INTEGER, ZORGANISATEUR INTEGER, ZTYPEEVENEMENT INTEGER, ZTYPEPUBLIC INTEGER,
  ZDATEDEBUT TIMESTAMP, ZDATEFIN TIMESTAMP, ZINFODATE VARCHAR, ZDATESDANSINFOSPRATIQUES VARCHAR,
  ZLISTEDATESDANSINFOSPRATIQUES VARCHAR, ZLOCATIONSRESERVATIONS VARCHAR, ZTARIFS VARCHAR, ZENTREELIBRE INTEGER, ZPHOTO INTEGER);
CREATE TABLE ZUNE (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZDATEDEBUT TIMESTAMP, ZDATEFIN TIMESTAMP, ZPRIORITE INTEGER);
CREATE TABLE ZDATEEVENEMENT (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZDATE TIMESTAMP, ZHEURE VARCHAR, ZCOMMENTAIRE VARCHAR, ZAFFICHAGE INTEGER);
CREATE TABLE ZPARAGRAPHE (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZTITRE VARCHAR, ZSOUSTITRE VARCHAR, ZTEXTE VARCHAR);
CREATE TABLE ZBILLETERIE (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZLIBELLE VARCHAR, ZURL VARCHAR);
CREATE TABLE ZENSAVOIRPLUS (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZLIBELLE VARCHAR, ZURL VARCHAR);
CREATE TABLE ZPIECEJOINTE (Z_PK INTEGER PRIMARY KEY, ZEVENEMENT INTEGER, ZTITRE VARCHAR, ZCOMMENTAIRE VARCHAR, ZURL VARCHAR);
CREATE TABLE ZPHOTO (Z_PK INTEGER PRIMARY KEY, ZURL VARCHAR, ZLEGENDE VARCHAR, ZCOPYRIGHT VARCHAR);
CREATE TABLE ZLIEU (Z_PK INTEGER PRIMARY KEY, ZID VARCHAR, ZNOM VARCHAR, ZQUARTIER VARCHAR, ZACCESSIBLEHANDICAPES INTEGER,
  ZADRESSE1 VARCHAR, ZADRESSE2 VARCHAR, ZADRESSE3 VARCHAR, ZCODEPOSTAL VARCHAR, ZLOCALITE VARCHAR, ZLATITUDE FLOAT, ZLONGITUDE FLOAT);
CREATE TABLE ZORGANISATEUR (Z_PK INTEGER PRIMARY KEY, ZNOM VARCHAR, ZDESCRIPTION VARCHAR, ZCOMMENTAIREORGANISATEUR VARCHAR,
  ZADRESSE1 VARCHAR, ZADRESSE2 VARCHAR, ZADRESSE3 VARCHAR, ZCODEPOSTAL VARCHAR, ZLOCALITE VARCHAR, ZLATITUDE FLOAT, ZLONGITUDE FLOAT,
  ZTEL VARCHAR, ZMAIL VARCHAR, ZSITEWEB VARCHAR);
CREATE TABLE ZTYPEEVENEMENT (Z_PK INTEGER PRIMARY KEY, ZFATHER INTEGER, ZLIBELLE VARCHAR);
CREATE TABLE ZTYPEPUBLIC (Z_PK INTEGER PRIMARY KEY, ZID VARCHAR, ZLIBELLE VARCHAR);

-- d: the day, wd: its weekday (0 = Sunday), cd: its Paris midnight in Core Data seconds
-- (UTC+2 from the day after the last Sunday of March to the last Sunday of October, else UTC+1).
CREATE TEMP TABLE days AS
WITH RECURSIVE r(d) AS (SELECT date('now', '-1 day') UNION ALL SELECT date(d, '+1 day') FROM r WHERE d < date('now', '+730 days'))
SELECT d, CAST(strftime('%w', d) AS INTEGER) AS wd,
  strftime('%s', d) - 978307200 - 3600 * (1 + (d > date(strftime('%Y', d) || '-04-01', 'weekday 0', '-7 days')
    AND d <= date(strftime('%Y', d) || '-11-01', 'weekday 0', '-7 days'))) AS cd
FROM r;

INSERT INTO ZTYPEEVENEMENT VALUES (1, NULL, 'Musique'), (2, 1, 'Jazz'), (3, 1, 'Musique classique'),
  (4, NULL, 'Expositions'), (5, NULL, 'Théâtre'), (6, NULL, 'Sport et loisirs');

INSERT INTO ZTYPEPUBLIC VALUES (1, '1', 'Tout public'), (2, '9', 'Jeune public');

INSERT INTO ZLIEU VALUES
  (1, 'L001', 'Grand-Théâtre', 'Centre', 1, 'Place de la Comédie', NULL, NULL, '33000', 'Bordeaux', 44.8427, -0.5744),
  (2, 'L002', 'CAPC musée d''art contemporain', 'Chartrons', 1, '7 rue Ferrère', 'Entrepôt Lainé', NULL, '33000', 'Bordeaux', 44.8493, -0.5701),
  (3, 'L003', 'Le Rocher de Palmer', 'Rive droite', 0, '1 rue Aristide Briand', NULL, NULL, '33150', 'Cenon', 44.8569, -0.5302),
  (4, 'L004', 'Parc bordelais', 'Caudéran', 0, 'Rue du Bocage', NULL, NULL, '33200', 'Bordeaux', 44.8522, -0.6033),
  (5, 'L005', 'Place de la Bourse', 'Centre', 1, 'Place de la Bourse', 'Miroir d''eau', NULL, '33000', 'Bordeaux', 44.8414, -0.5697);

INSERT INTO ZORGANISATEUR VALUES
  (1, 'Opéra National de Bordeaux', 'Opéra, ballet et concerts au Grand-Théâtre.', 'Billetterie ouverte du mardi au samedi de 13h à 18h30.',
   'Place de la Comédie', NULL, NULL, '33000', 'Bordeaux', 44.8427, -0.5744, '05 56 00 00 01', 'billetterie@opera.example', 'http://www.opera.example'),
  (2, 'Ville de Bordeaux - Direction de la culture', 'Les rendez-vous culturels de la ville.', NULL,
   'Place Pey-Berland', NULL, NULL, '33000', 'Bordeaux', 44.8378, -0.5792, '05 56 00 00 02', 'culture@bordeaux.example', 'www.bordeaux.example'),
  (3, 'Jazz en Gironde', 'Association de musiciens de jazz.', 'Adhésion annuelle : 15 €.',
   '1 rue Aristide Briand', NULL, NULL, '33150', 'Cenon', 44.8569, -0.5302, '05 56 00 00 03', 'contact@jazz-gironde.example', 'http://www.jazz-gironde.example');

INSERT INTO ZPHOTO VALUES
  (1, 'http://agenda.example/photos/expo.png', 'Vue de l''exposition', 'Ville de Bordeaux'),
  (2, 'http://agenda.example/photos/jazz.png', 'Le quartet sur scène', 'Jazz en Gironde'),
  (3, 'http://agenda.example/photos/orchestre.png', 'L''orchestre au Grand-Théâtre', 'Opéra National de Bordeaux'),
  (4, 'http://agenda.example/photos/conte.png', 'Atelier au parc', NULL);

-- Columns: Z_PK, ZID, ZTITRE, ZSOUSTITRE, ZRESUME, ZEVENEMENTPERE, ZLIEU, ZORGANISATEUR, ZTYPEEVENEMENT, ZTYPEPUBLIC,
-- ZDATEDEBUT, ZDATEFIN (set below from the dates), ZINFODATE, ZDATESDANSINFOSPRATIQUES, ZLISTEDATESDANSINFOSPRATIQUES
-- (read as the text 'true'), ZLOCATIONSRESERVATIONS, ZTARIFS, ZENTREELIBRE, ZPHOTO
INSERT INTO ZEVENEMENT VALUES
  (1, '10001', 'Bordeaux, port de la Lune', 'Exposition', 'Deux siècles de vie sur les quais en photographies et maquettes.',
   NULL, 2, 2, 4, 1, NULL, NULL, 'Du mardi au dimanche de 11h à 18h', NULL, NULL, NULL, NULL, 1, 1),
  (2, '10002', 'Jazz au Rocher', NULL, 'Le quartet maison invite chaque semaine un soliste.',
   NULL, 3, 3, 2, 1, NULL, NULL, 'Les vendredis et samedis à 20h30', NULL, NULL, 'Sur place, le soir du concert.', 'Plein tarif 12 €, réduit 8 €', 0, 2),
  (3, '10003', 'Festival Bordeaux Musiques', NULL, 'Concerts et sessions tous les week-ends.',
   NULL, 5, 2, 1, 1, NULL, NULL, 'Tous les week-ends', NULL, NULL, NULL, NULL, 1, NULL),
  (4, '10004', 'Symphonie n°9 de Beethoven', 'Orchestre National Bordeaux Aquitaine', 'L''orchestre et le chœur de l''Opéra.',
   3, 1, 1, 3, 1, NULL, NULL, 'Durée : 1h15', 'true', 'true', 'Billetterie du Grand-Théâtre.', 'De 10 € à 45 €', 0, 3),
  (5, '10005', 'Jam session', NULL, 'Scène ouverte à tous les musiciens.',
   3, 3, 3, 2, 1, NULL, NULL, 'Les samedis à 18h', NULL, NULL, NULL, NULL, 1, NULL),
  (6, '10006', 'Atelier conte pour enfants', NULL, 'Histoires et marionnettes pour les 4-10 ans.',
   NULL, 4, 2, 5, 2, NULL, NULL, 'Les mercredis et samedis à 15h', NULL, NULL, NULL, NULL, 1, 4),
  (7, '10007', 'Balade le long des quais', NULL, 'Promenade commentée de la place de la Bourse au pont de pierre.',
   NULL, 5, 2, 6, 1, NULL, NULL, 'Tous les jours à 10h', NULL, NULL, NULL, NULL, 1, NULL),
  (8, '10008', 'Le Malade imaginaire', 'Molière', 'La dernière comédie de Molière, dans une mise en scène nouvelle.',
   NULL, 1, 1, 5, 1, NULL, NULL, 'Du mardi au samedi à 20h', NULL, NULL, 'Réservation conseillée.', 'Plein tarif 25 €, réduit 15 €', 0, NULL);

-- One date per day of the event's weekdays (digits of jours, 0 = Sunday)
INSERT INTO ZDATEEVENEMENT (ZEVENEMENT, ZDATE, ZHEURE, ZCOMMENTAIRE, ZAFFICHAGE)
WITH s(evt, jours, heure, commentaire) AS (VALUES (1, '023456', '11h', NULL), (2, '56', '20h30', NULL), (3, '06', NULL, NULL),
  (4, '0', '16h', NULL), (5, '6', '18h', NULL), (6, '36', '15h', 'sur inscription'), (7, '0123456', '10h', NULL), (8, '23456', '20h', NULL))
SELECT s.evt, days.cd, s.heure, s.commentaire, 1 FROM days JOIN s ON instr(s.jours, days.wd) > 0 ORDER BY days.d, s.evt;

UPDATE ZEVENEMENT SET
  ZDATEDEBUT = (SELECT MIN(x.ZDATE) FROM ZDATEEVENEMENT x WHERE x.ZEVENEMENT = ZEVENEMENT.Z_PK),
  ZDATEFIN = (SELECT MAX(x.ZDATE) FROM ZDATEEVENEMENT x WHERE x.ZEVENEMENT = ZEVENEMENT.Z_PK);

-- One headline a day, on an event that takes place that day
INSERT INTO ZUNE (ZEVENEMENT, ZDATEDEBUT, ZDATEFIN, ZPRIORITE)
SELECT CASE wd WHEN 0 THEN 4 WHEN 1 THEN 7 WHEN 2 THEN 8 WHEN 3 THEN 6 WHEN 4 THEN 1 WHEN 5 THEN 2 ELSE 3 END, cd, cd, 1 FROM days;

INSERT INTO ZPARAGRAPHE (ZEVENEMENT, ZTITRE, ZSOUSTITRE, ZTEXTE) VALUES
  (1, 'L''exposition', NULL, '<p>Photographies, cartes et maquettes racontent le port de Bordeaux, du XVIII<sup>e</sup> siècle à nos jours.</p>'),
  (1, NULL, NULL, '<p>Visites guidées le dimanche à 15h.</p>'),
  (2, NULL, NULL, '<p>Chaque semaine, le quartet maison reçoit un soliste de la scène régionale.</p>'),
  (4, 'Au programme', NULL, '<p>Ludwig van Beethoven : <em>Symphonie n°9 en ré mineur</em>, op. 125.</p>'),
  (4, 'Distribution', 'Solistes', '<p>Orchestre National Bordeaux Aquitaine, Chœur de l''Opéra National de Bordeaux.</p>'),
  (6, NULL, NULL, '<p>Les enfants écoutent puis inventent leur propre histoire avec les marionnettes.</p>'),
  (8, 'La pièce', NULL, '<p>Argan, malade imaginaire, veut marier sa fille à un médecin...</p>');

INSERT INTO ZBILLETERIE (ZEVENEMENT, ZLIBELLE, ZURL) VALUES
  (2, 'Réserver en ligne', 'http://www.jazz-gironde.example/billetterie'),
  (4, 'Billetterie de l''Opéra', 'http://www.opera.example/billetterie/symphonie-9'),
  (8, 'Billetterie de l''Opéra', 'http://www.opera.example/billetterie/malade-imaginaire');

INSERT INTO ZENSAVOIRPLUS (ZEVENEMENT, ZLIBELLE, ZURL) VALUES
  (1, 'Le site du CAPC', 'http://www.capc.example'),
  (4, 'La saison de l''Opéra', 'http://www.opera.example/saison');

INSERT INTO ZPIECEJOINTE (ZEVENEMENT, ZTITRE, ZCOMMENTAIRE, ZURL) VALUES
  (4, 'Programme du concert', 'PDF, 2 pages', 'http://agenda.example/documents/programme-symphonie-9.pdf');
