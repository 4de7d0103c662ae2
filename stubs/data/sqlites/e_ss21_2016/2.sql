.read src/main/sql/e_ss21_2016.sql
-- version 2 of the bundled congress: the opening plenary moves to a new title and time
UPDATE tsession SET name = 'Opening Plenary and Welcome', start_time = '2016-06-15 09:30:00' WHERE id = 1001;
UPDATE event SET title = 'Keynote: Voices of the City (new time)', start_time = '2016-06-15 09:45:00' WHERE id = 5001;
-- and the congress gets a new logo, which the app downloads from its link
UPDATE image_data SET image_link = 'http://127.0.0.1:8089/images/congress_logo_2.png' WHERE id = 1;
UPDATE image_bytes SET image_bytes = NULL, image_name = 'congress_logo_2.png' WHERE id = 1;
